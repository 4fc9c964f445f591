/*
 * Resolves the per-working-directory scratch directory for Docker capture and restore, and names
 * the paths inside it: the OCI layout, the numbered image and restore archives, the builder
 * directories and a metrics file kept beside it. The base comes from an environment variable or
 * the user's home, and it must be absolute. The directory name is a 64-bit fingerprint of the
 * working directory in hex. Nothing is created when the directory is resolved; ensureWritable
 * creates it, while pruneStale, clearLayout and delete remove the directory, its siblings or parts
 * of it.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.google.common.hash.Hashing;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryCleaner;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A working directory the Docker capture and restore share, one per working directory:
 * {@code ~/.develocity/artifact-cache/docker/<fingerprint>} by default, or
 * {@code $DEVELOCITY_ARTIFACT_CACHE_DOCKER_DIR/<fingerprint>} when that is set.
 */
public record RunDirectory(Path dir) {

    public static final String ENV_DOCKER_DIR = "DEVELOCITY_ARTIFACT_CACHE_DOCKER_DIR";

    /**
     * Matches only names that Long.toHexString can produce (1 to 16 lowercase hex digits, no
     * leading zeros), so pruning leaves other entries beside the run directories alone.
     */
    private static final Pattern DIR_NAME_PATTERN = Pattern.compile("[0-9a-f]{1,16}");

    private static final String LAYOUT_DIR = "layout";
    private static final String IMAGES_PREFIX = "images-";
    private static final String TAR_SUFFIX = ".tar";
    private static final String RESTORE_PREFIX = "restore-";
    private static final String RESTORE_TAR_FILE = "restore.tar";
    private static final String OCI_LAYOUT_FILE = "oci-layout";
    private static final String INDEX_FILE = "index.json";
    private static final String BLOBS_DIR = "blobs";
    private static final String BUILDER_PREFIX = "builder-";
    private static final String BUILDER_RESTORE_DIR = "builder-restore";
    private static final String METRICS_FILE = "metrics.properties";

    /**
     * The directory for this working directory, under {@code $DEVELOCITY_ARTIFACT_CACHE_DOCKER_DIR} or the user's home.
     * <p/>
     * Empty when that location is not a valid absolute path. Nothing is created on disk here.
     */
    public static Optional<RunDirectory> fromEnvironment(Map<String, String> env, Properties systemProperties, Path workDirectory) {
        // The no-op consumer makes failures silent; callers get only an empty result.
        return resolveRunDir(env, systemProperties, workDirectory, reason -> {});
    }

    /**
     * Like {@link #fromEnvironment(Map, Properties, Path)}, but logging why the location is unusable.
     */
    public static Optional<RunDirectory> fromEnvironment(
        Map<String, String> env,
        Properties systemProperties,
        Path workDirectory,
        ConsoleLogger consoleLogger,
        String skippedFeature
    ) {
        return resolveRunDir(env, systemProperties, workDirectory, reason ->
            consoleLogger.warn("Skipping %s, %s", skippedFeature, reason)
        );
    }

    private static Optional<RunDirectory> resolveRunDir(
        Map<String, String> env,
        Properties systemProperties,
        Path workDirectory,
        Consumer<String> logUnusable
    ) {
        // A value made only of whitespace counts as unset and falls back to the home directory.
        String envDir = env.get(ENV_DOCKER_DIR);
        boolean fromEnv = envDir != null && !envDir.isBlank();
        String source = fromEnv ? ENV_DOCKER_DIR : "user.home";
        String location = fromEnv ? envDir : systemProperties.getProperty("user.home", "");
        Path base;
        try {
            base = Path.of(location);
        } catch (InvalidPathException e) {
            logUnusable.accept("%s is not a valid path: %s".formatted(source, e.getMessage()));
            return Optional.empty();
        }
        // A relative location would depend on the current directory.
        if (!base.isAbsolute()) {
            logUnusable.accept("%s is not an absolute path: '%s'".formatted(source, location));
            return Optional.empty();
        }

        // The environment variable names the base directly; only the home directory gets the fixed
        // subpath appended.
        if (!fromEnv) {
            base = base.resolve(".develocity").resolve("artifact-cache").resolve("docker");
        }
        // One directory per working directory, named by a fingerprint of its normalized absolute path.
        long hash = Hashing.farmHashFingerprint64().hashString(workDirectory.toAbsolutePath().normalize().toString(), StandardCharsets.UTF_8).asLong();
        return Optional.of(new RunDirectory(base.resolve(Long.toHexString(hash))));
    }

    /**
     * Makes sure we can write to the directory, creating it if needed. Returns whether we could.
     */
    public boolean ensureWritable(ConsoleLogger consoleLogger, String skippedFeature) {
        try {
            // Succeeds without change if the directory already exists; a non-directory at that
            // path makes it fail and return false.
            Files.createDirectories(dir);
        } catch (IOException e) {
            consoleLogger.warn(
                "Skipping %s, cannot create %s: %s: %s",
                skippedFeature, dir, e.getClass().getSimpleName(), e.getMessage()
            );
            return false;
        }
        if (!Files.isWritable(dir)) {
            consoleLogger.warn("Skipping %s, %s is not writable", skippedFeature, dir);
            return false;
        }
        return true;
    }

    /**
     * Deletes the other run directories beside this one that have not been modified within {@code threshold}.
     */
    public void pruneStale(Duration threshold, ConsoleLogger consoleLogger) {
        // Other run directories are siblings under the same root, so pruning works on the parent.
        Path runRoot = dir.getParent();
        if (runRoot == null || !Files.isDirectory(runRoot)) {
            return;
        }
        Instant cutoff = Instant.now().minus(threshold);
        try (Stream<Path> children = Files.list(runRoot)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                // Never removes the current run directory, however old it is, and skips anything
                // whose name does not look like a fingerprint.
                if (child.equals(dir) || !DIR_NAME_PATTERN.matcher(child.getFileName().toString()).matches()) {
                    continue;
                }
                // Compares the directory's own modification time with now minus threshold. The
                // first IOException ends the whole scan with a warning, so later siblings are not
                // checked.
                if (Files.getLastModifiedTime(child).toInstant().isBefore(cutoff)) {
                    DirectoryCleaner.deleteRecursively(child);
                }
            }
        } catch (IOException e) {
            consoleLogger.warn("Failed to prune stale Docker run directories in %s: %s", runRoot, e.getMessage());
        }
    }

    /**
     * The metrics file, kept beside {@link #dir}.
     */
    public Path getMetricsFile() {
        // Because it sits beside the run directory, every run directory under the same root shares
        // this one file.
        return dir.resolveSibling(METRICS_FILE);
    }

    public Path getLayoutDir() {
        return dir.resolve(LAYOUT_DIR);
    }

    /**
     * A location for a saved image archive, one per index.
     */
    public Path getImageArchive(int index) {
        // For example, index 3 gives images-3.tar inside the run directory.
        return dir.resolve(IMAGES_PREFIX + index + TAR_SUFFIX);
    }

    /**
     * A location for the single-image OCI layout archive that a {@code docker load} is going to be fed with:
     * one per image, so that the loads can overlap without ever stepping on one another.
     */
    public Path getRestoreArchive(int index) {
        return dir.resolve(RESTORE_PREFIX + index + TAR_SUFFIX);
    }

    /**
     * A scratch directory for the builder capture.
     */
    public Path getBuilderScratchDir() {
        return dir.resolve("builder-scratch");
    }

    /**
     * A directory for the builder restore.
     */
    public Path getBuilderRestoreDir() {
        return dir.resolve(BUILDER_RESTORE_DIR);
    }

    /**
     * Deletes the whole run directory.
     */
    public void delete() throws IOException {
        // Removes the run directory along with everything in it, including the layout and any
        // archives.
        DirectoryCleaner.deleteRecursively(dir);
    }

    /**
     * Deletes the Docker layout ({@link #getLayoutDir()}), the image and restore archives and the builder
     * directories in {@link #dir}, and removes the directories that end up empty.
     */
    public void clearLayout() {
        Path layoutDir = getLayoutDir();
        // Runs in order: layout files, blobs, stale archives and builder directories, then
        // restore.tar. The layout directory is removed before the run directory, since the run
        // directory can only be empty once the layout is gone.
        UncheckedIo.run(() -> {
            Files.deleteIfExists(layoutDir.resolve(OCI_LAYOUT_FILE));
            Files.deleteIfExists(layoutDir.resolve(INDEX_FILE));
            DirectoryCleaner.deleteRecursively(layoutDir.resolve(BLOBS_DIR));

            removeStaleFiles();

            Files.deleteIfExists(dir.resolve(RESTORE_TAR_FILE));

            // Remove the layout and run directories if nothing else is left in them.
            removeIfEmpty(layoutDir);
            removeIfEmpty(dir);
        });
    }

    /**
     * Does nothing if the run directory is missing. Matches by prefix and suffix, so archives of
     * any index are removed. Every entry starting with builder-, the scratch and restore
     * directories included, is deleted recursively.
     */
    private void removeStaleFiles() throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                String name = child.getFileName().toString();
                boolean stale = (name.startsWith(IMAGES_PREFIX) && name.endsWith(TAR_SUFFIX))
                    || (name.startsWith(RESTORE_PREFIX) && name.endsWith(TAR_SUFFIX));
                if (stale) {
                    Files.deleteIfExists(child);
                } else if (name.startsWith(BUILDER_PREFIX)) {
                    DirectoryCleaner.deleteRecursively(child);
                }
            }
        }
    }

    /**
     * Leaves a directory alone if it still holds anything, such as files this class does not name.
     */
    private static void removeIfEmpty(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> children = Files.list(directory)) {
            if (children.findAny().isEmpty()) {
                Files.delete(directory);
            }
        }
    }

    public Path getDir() {
        return dir;
    }
}
