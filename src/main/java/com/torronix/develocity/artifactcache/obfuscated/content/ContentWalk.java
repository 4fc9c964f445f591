/*
 * Describes one selection of paths under a content root and performs it. walkEntries resolves the
 * start path against the root. A directory start goes to listDirectory, which forks every
 * sub-directory onto a shared virtual-thread executor and merges the results in listing order; any
 * other start goes through Files.walkFileTree. Both routes send every decision through a
 * FileTreeVisitor built from the same exclusions, filter and skip matcher, so they report the same
 * entries. All walks share one semaphore that caps concurrent directory listings. Equality and
 * hashing ignore the exclusions, the filter and the skip matcher, and compare the mode only by its
 * class.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.cli.util.EnvParser;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.CompletableFutures;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.ExclusionMatcher;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.SkipAfterIncludeMatcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A walk selecting content below a content root.
 *
 * @param contentRoot             The content root the walk starts from
 * @param elementType             The element type of the walked content
 * @param relativePath            The path of the walk relative to the content root
 * @param exclusions              Directory and file exclusions of the walk
 * @param mode                    How the walk treats file contents (excluded, immutable or mutable)
 * @param archiveContentFilter    Predicate deciding whether a walked file is reported. Defaults to
 *                                accepting everything.
 * @param skipSubtreeAfterInclude Optional matcher for directories that are reported, but whose
 *                                children are not visited.
 * @param cacheKey                An explicit cache key for the walked content. Must match
 *                                {@code [a-z0-9_-]+}. Empty = none.
 * @param identity                Optional identity that is part of the walk's equality. Empty = none.
 */
public record ContentWalk(
    ContentRoot contentRoot,
    ElementType elementType,
    Path relativePath,
    ExclusionMatcher exclusions,
    WalkMode mode,
    Predicate<Path> archiveContentFilter,
    Optional<SkipAfterIncludeMatcher> skipSubtreeAfterInclude,
    Optional<String> cacheKey,
    Optional<ArtifactOptions> identity
) {

    /** The default walk filter: accept everything. */
    public static final Predicate<Path> ACCEPT_ALL = path -> true;

    // Allowed characters of an explicit cache key.
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-z0-9_-]+");

    // Sub-directories are listed in parallel on virtual threads.
    private static final ExecutorService WALK_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    // Environment variable setting how many directories may be listed at the same time.
    static final String CONCURRENT_LISTINGS_ENV = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_WALK_CONCURRENT_LISTINGS";

    /**
     * Read once when the class loads and shared by every walk in the process; without the variable
     * the cap is twice the processor count, for example 16 concurrent listings on 8 processors.
     */
    private static final Semaphore LISTING_PERMITS = new Semaphore(EnvParser.parsePositiveInt(System.getenv(),
        CONCURRENT_LISTINGS_ENV,
        2 * Runtime.getRuntime().availableProcessors()));

    /**
     * Only the cache key is checked. For example, "gradle_home-1" passes, while "Gradle" throws
     * because of the uppercase letter and "a.b" throws because of the dot. Optional.of("") also
     * throws, because the pattern needs at least one character. Every constructor and with-method
     * ends here, so no ContentWalk holds an invalid key.
     */
    public ContentWalk {
        cacheKey.ifPresent(key -> {
            if (!VALID_KEY_PATTERN.matcher(key).matches()) {
                throw new IllegalArgumentException(
                    "An explicit cache key must match " + VALID_KEY_PATTERN.pattern() + ", got: " + key);
            }
        });
    }

    /** Convenience constructor with an {@linkplain #ACCEPT_ALL accept-everything} filter. */
    public ContentWalk(ContentRoot contentRoot, ElementType elementType, Path relativePath) {
        // Defaults: no exclusions, immutable contents, the accept-all filter, and no skip matcher,
        // cache key or identity.
        this(contentRoot, elementType, relativePath, ExclusionMatcher.none(), WalkMode.IMMUTABLE, ACCEPT_ALL, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Convenience constructor.
     *
     * @param contentRoot         The content root
     * @param elementType         The element type of content
     * @param relativePath        The relative path for elements
     * @param mutableFileContents Whether file contents in the walk are mutable
     */
    public ContentWalk(ContentRoot contentRoot, ElementType elementType, Path relativePath, boolean mutableFileContents) {
        // The flag picks MUTABLE or IMMUTABLE through modeFor, so the boolean constructors never
        // create an excluded walk.
        this(contentRoot, elementType, relativePath, ExclusionMatcher.none(), modeFor(mutableFileContents), ACCEPT_ALL, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Convenience constructor.
     *
     * @param contentRoot         The content root
     * @param elementType         The element type of content
     * @param relativePath        The relative path for elements
     * @param exclusions          The exclusions of the walk
     * @param mutableFileContents Whether file contents in the walk are mutable
     */
    public ContentWalk(ContentRoot contentRoot, ElementType elementType, Path relativePath, ExclusionMatcher exclusions, boolean mutableFileContents) {
        this(contentRoot, elementType, relativePath, exclusions, modeFor(mutableFileContents), ACCEPT_ALL, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Convenience constructor.
     *
     * @param contentRoot          The content root
     * @param elementType          The element type of content
     * @param relativePath         The relative path for elements
     * @param exclusions           The exclusions of the walk
     * @param mutableFileContents  Whether file contents in the walk are mutable
     * @param archiveContentFilter Filter for the walked files
     */
    public ContentWalk(ContentRoot contentRoot, ElementType elementType, Path relativePath, ExclusionMatcher exclusions, boolean mutableFileContents, Predicate<Path> archiveContentFilter) {
        this(contentRoot, elementType, relativePath, exclusions, modeFor(mutableFileContents), archiveContentFilter, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /** Returns a copy of this walk carrying an explicit cache key. */
    public ContentWalk withCacheKey(String cacheKey) {
        // The key is validated by the compact constructor, so an invalid key throws
        // IllegalArgumentException here rather than later; all other components, identity
        // included, are carried over unchanged.
        return new ContentWalk(contentRoot, elementType, relativePath, exclusions, mode, archiveContentFilter, skipSubtreeAfterInclude, Optional.of(cacheKey), identity);
    }

    /** Returns a copy of this walk carrying the given identity. */
    public ContentWalk withIdentity(ArtifactOptions identity) {
        // Because identity takes part in equals and hashCode, copies given different identities
        // are unequal even when root, path and key agree.
        return new ContentWalk(contentRoot, elementType, relativePath, exclusions, mode, archiveContentFilter, skipSubtreeAfterInclude, cacheKey, Optional.of(identity));
    }

    /**
     * Whether a walked absolute path passes this walk's {@link #mode()} alone; the
     * {@link #archiveContentFilter()} is not consulted here.
     */
    public boolean hashesContent(Path absoluteFile) {
        // Only the mode is consulted: an excluded walk rejects every path, an immutable one
        // accepts every path, and a mutable one defers to its mutable-file matcher.
        return switch (mode) {
            case WalkMode.ExcludedMode excluded -> false;
            case WalkMode.ImmutableMode immutable -> true;
            case WalkMode.MutableMode mutable -> mutable.mutableFileMatcher().test(absoluteFile);
        };
    }

    private static WalkMode modeFor(boolean mutableFileContents) {
        return mutableFileContents ? WalkMode.MUTABLE : WalkMode.IMMUTABLE;
    }

    /**
     * Reports the absolute path of every entry the walk selects.
     */
    public void walk(Consumer<Path> absolutePathConsumer) {
        // Drops the FileKind of each entry. For a directory start the consumer runs only after the
        // whole tree is listed; otherwise it runs as Files.walkFileTree visits.
        walkEntries(walkedPath -> absolutePathConsumer.accept(walkedPath.path()));
    }

    /**
     * Returns the absolute paths of all entries the walk selects as an in-memory list.
     */
    public List<Path> list() {
        ArrayList<Path> collector = new ArrayList<>();
        walk(collector::add);
        return collector;
    }

    /** Like {@link #list()}, but also reports each walked path's {@link FileKind}. */
    public List<WalkedPath> entries() {
        ArrayList<WalkedPath> collector = new ArrayList<>();
        walkEntries(collector::add);
        return collector;
    }

    private void walkEntries(Consumer<WalkedPath> walkedPathConsumer) {
        Path absolutePath = contentRoot.getPath().resolve(relativePath);
        BasicFileAttributes rootAttrs;
        try {
            // NOFOLLOW_LINKS makes a symlink to a directory count as a link, not a directory. Such
            // a start therefore goes to Files.walkFileTree, which is also called without
            // FOLLOW_LINKS and reports the link itself through visitFile, as SYMLINK.
            rootAttrs = Files.readAttributes(absolutePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            rootAttrs = null; // Files.walkFileTree reports the failure to visitFileFailed below
        }
        if (rootAttrs != null && rootAttrs.isDirectory()) {
            // A directory is listed by this walk itself, its sub-directories in parallel; anything
            // else keeps Files.walkFileTree.
            listDirectory(absolutePath, rootAttrs).forEach(walkedPathConsumer);
        } else {
            // Reached for a non-directory start or when the start's attributes could not be read;
            // a missing start ends in onFileFailed, which throws, so the walk fails instead of
            // returning nothing.
            UncheckedIo.run(() -> Files.walkFileTree(absolutePath, newVisitor(walkedPathConsumer)));
        }
    }

    /**
     * Lists the filtered entries of a directory tree in parallel and merges the results in listing
     * order, depth-first: each sub-directory is forked onto the virtual-thread walk pool, each other
     * entry is reported as its own completed future.
     */
    private List<WalkedPath> listDirectory(Path directory, BasicFileAttributes attrs) {
        // The visitor adds the directory itself to result before any child, so every directory
        // precedes its contents.
        List<WalkedPath> result = new ArrayList<>();
        FileTreeVisitor visitor = newVisitor(result::add);
        // SKIP_SUBTREE covers two cases: an excluded directory, for which result stays empty, and
        // a skip-after-include directory, for which result holds only the directory.
        if (visitor.enterDirectory(directory, attrs) == FileVisitResult.SKIP_SUBTREE) {
            return result; // excluded or skip-after-include directory: don't list its children
        }
        List<Future<List<WalkedPath>>> pending = new ArrayList<>();
        // readChildren has already released its permit when this loop runs, so a parent never
        // holds a permit while it waits on its children; otherwise a deep tree could take every
        // permit and block its own sub-listings.
        for (PathAttributes child : readChildren(directory)) {
            if (child.attributes().isDirectory()) {
                // Child attributes were read without following links, so a symlink to a directory
                // takes the other branch and is reported as SYMLINK, never descended into.
                pending.add(WALK_EXECUTOR.submit(() -> listDirectory(child.path(), child.attributes())));
            } else {
                List<WalkedPath> single = new ArrayList<>(1);
                // Non-directory children are filtered at once on this thread and wrapped in a
                // completed future, so the merge loop below treats all children alike and keeps
                // their order.
                newVisitor(single::add).onFile(child.path(), child.attributes());
                pending.add(CompletableFuture.completedFuture(single));
            }
        }
        // Awaiting the futures in listing order gives a depth-first pre-order result. For a
        // directory a holding x, b and y, with b holding z, the result is a, a/x, a/b, a/b/z, a/y.
        // A sub-listing's failure surfaces only when its future is awaited here.
        for (Future<List<WalkedPath>> future : pending) {
            result.addAll(CompletableFutures.getUnchecked(future));
        }
        return result;
    }

    // Lists a directory's entries together with their attributes, without following links.
    private static List<PathAttributes> readChildren(Path directory) {
        LISTING_PERMITS.acquireUninterruptibly(); // throttle only the disk listing, not the sub-walks
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            List<PathAttributes> children = new ArrayList<>();
            for (Path child : stream) {
                // Attributes are read in the same pass while the permit is held; an entry deleted
                // between listing and this read raises an IOException, which is rethrown
                // unchecked.
                children.add(new PathAttributes(child, Files.readAttributes(child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)));
            }
            return children;
        } catch (IOException e) {
            throw UncheckedIo.unchecked(e);
        } finally {
            LISTING_PERMITS.release();
        }
    }

    /**
     * Carries the attributes read once during listing, so the directory test and the FileKind need
     * no second filesystem call.
     */
    private record PathAttributes(Path path, BasicFileAttributes attributes) {}

    /**
     * A visitor keeps no state besides its consumer, so a fresh one is made for each consumer
     * while the walk's matchers and filter are shared.
     */
    private FileTreeVisitor newVisitor(Consumer<WalkedPath> walkedPathConsumer) {
        return new FileTreeVisitor(exclusions, archiveContentFilter, skipSubtreeAfterInclude, walkedPathConsumer);
    }

    /**
     * Coarse classification of a walked entry: a symlink keeps its own kind, an entry that is
     * neither a directory, a regular file nor a symlink is {@link #OTHER}.
     */
    public enum FileKind { DIRECTORY, REGULAR_FILE, SYMLINK, OTHER }

    /** A walked filesystem entry: its path plus its coarse {@link FileKind}. */
    public record WalkedPath(Path path, FileKind kind) {}

    /**
     * Holds every include, exclude and skip decision. walkFileTree drives it through the
     * FileVisitor methods, which delegate, while listDirectory calls
     * enterDirectory and onFile directly.
     */
    static class FileTreeVisitor implements FileVisitor<Path> {

        private final ExclusionMatcher exclusionsMatcher;
        private final Predicate<Path> archiveContentFilter;
        private final Optional<SkipAfterIncludeMatcher> skipSubtreeAfterInclude;
        private final Consumer<WalkedPath> fileConsumer;

        FileTreeVisitor(ExclusionMatcher exclusionsMatcher, Predicate<Path> archiveContentFilter, Optional<SkipAfterIncludeMatcher> skipSubtreeAfterInclude, Consumer<WalkedPath> fileConsumer) {
            this.exclusionsMatcher = exclusionsMatcher;
            this.archiveContentFilter = archiveContentFilter;
            this.skipSubtreeAfterInclude = skipSubtreeAfterInclude;
            this.fileConsumer = fileConsumer;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path absoluteDir, BasicFileAttributes attrs) throws IOException {
            return enterDirectory(absoluteDir, attrs);
        }

        @Override
        public FileVisitResult visitFile(Path absoluteFile, BasicFileAttributes attrs) throws IOException {
            return onFile(absoluteFile, attrs);
        }

        @Override
        public FileVisitResult visitFileFailed(Path absoluteFile, IOException e) throws IOException {
            return onFileFailed(absoluteFile, e);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path absoluteDir, @Nullable IOException e) throws IOException {
            return onDirectoryDone(absoluteDir, e);
        }

        /**
         * Exclusion is tested before reporting and the skip matcher after it, so a
         * skip-after-include directory is reported but not entered, and an excluded one is
         * neither. The archive content filter is never applied to directories.
         */
        public FileVisitResult enterDirectory(Path absoluteDir, BasicFileAttributes ignored) {
            if (!isIncludedDirectory(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            fileConsumer.accept(new WalkedPath(absoluteDir, FileKind.DIRECTORY));
            if (isSkippedSubtree(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * A file is reported only when no file exclusion matches and the archive content filter
         * accepts its absolute path; either way the walk continues.
         */
        public FileVisitResult onFile(Path absoluteFile, BasicFileAttributes attrs) {
            if (isIncludedFile(absoluteFile) && archiveContentFilter.test(absoluteFile)) {
                fileConsumer.accept(new WalkedPath(absoluteFile, kindOf(attrs)));
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * The symbolic-link test comes first because attributes read without following links
         * describe the link itself. DIRECTORY is never returned here; directories get that kind
         * from enterDirectory.
         */
        private static FileKind kindOf(BasicFileAttributes attrs) {
            if (attrs.isSymbolicLink()) {
                return FileKind.SYMLINK;
            } else if (attrs.isRegularFile()) {
                return FileKind.REGULAR_FILE;
            } else {
                return FileKind.OTHER;
            }
        }

        /**
         * Any entry whose attributes cannot be read aborts the walk rather than being skipped.
         */
        public FileVisitResult onFileFailed(Path absoluteFile, IOException e) {
            throw UncheckedIo.unchecked(e);
        }

        /**
         * A non-null exception means listing the directory stopped early, and it is rethrown like
         * a file failure.
         */
        public FileVisitResult onDirectoryDone(Path absoluteDir, @Nullable IOException e) {
            if (e != null) {
                throw UncheckedIo.unchecked(e);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * An absent directory exclusion includes every directory; the matcher is given the
         * absolute path.
         */
        private boolean isIncludedDirectory(Path absoluteDir) {
            return exclusionsMatcher.directoryExclusion()
                .map(it -> !it.test(absoluteDir))
                .orElse(true);
        }

        /**
         * An absent skip matcher never skips a subtree.
         */
        private boolean isSkippedSubtree(Path absoluteDir) {
            return skipSubtreeAfterInclude
                .map(it -> it.test(absoluteDir))
                .orElse(false);
        }

        private boolean isIncludedFile(Path absolutePath) {
            return exclusionsMatcher.fileExclusion()
                .map(it -> !it.test(absolutePath))
                .orElse(true);
        }
    }

    public ContentRoot getContentRoot() {
        return contentRoot;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public Path getRelativePath() {
        return relativePath;
    }

    /** The explicit cache key, if one was set. */
    public Optional<String> getCacheKey() {
        return cacheKey;
    }

    @Override
    public boolean equals(Object o) {
        // exclusions, archiveContentFilter and skipSubtreeAfterInclude are left out, and the mode
        // counts only by class. Two mutable walks with different mutable-file matchers, but the
        // same root, path, type, key and identity, are therefore equal.
        if (o == null || getClass() != o.getClass()) return false;
        ContentWalk that = (ContentWalk) o;
        return mode.getClass() == that.mode.getClass() &&
            Objects.equals(relativePath, that.relativePath) &&
            Objects.equals(elementType, that.elementType) &&
            Objects.equals(contentRoot, that.contentRoot) &&
            Objects.equals(cacheKey, that.cacheKey) &&
            Objects.equals(identity, that.identity);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the components equals compares, the mode by class, so equal walks have
        // equal hash codes.
        return Objects.hash(contentRoot, elementType, relativePath, mode.getClass(), cacheKey, identity);
    }

}
