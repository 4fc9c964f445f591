/*
 * Decides which files under the pip cache may be kept, by checking each path's 64-bit hash against
 * hashes recorded in binary journal files. load lists journal-1 without following links and passes
 * every journal-*.bin file to readJournalFile, which fills one set. A filter is built only from a
 * non-empty result. accepts normalizes a path, hashes its string with PathHasher.hash and keeps the path
 * only if the journals listed that hash, so unlisted paths are rejected. The disable property and
 * any listing failure make load return empty.
 */
package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.events.PipFileJournalReadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.hashing.PathHasher;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/// File path content filter for pip downloads.
///
/// Journals are loaded from all `journal-*.bin` files in `<cache>/.develocity/pip/artifact-cache/journal-1/`.
/// The journal format uses `hash64(absolutePath)` values.
/// If no hashes are loaded, no filter is created.
///
/// **Concurrency:** All state is immutable after construction.
/// Multiple threads can safely call [#accepts(Path)] concurrently without synchronization.
public class PipContentFilter implements ContentFilter {

    /// Semantically inverse: the system property opts the caller *out* of the filter, so
    /// truthy values disable filtering and absent/`false` enable it. The same flag also
    /// skips creating the trigger file.
    static final String DISABLED_PROPERTY =
        "develocity.artifactCache.pip.contentFilter.disabled";
    /// Maximum journal file size for pip (256 MiB).
    private static final long MAX_JOURNAL_BYTES = 256 * 1024 * 1024;

    /// Set of known path hashes from the journals.
    private final Set<Long> filePathHashes;

    private PipContentFilter(Set<Long> filePathHashes) {
        // Set.copyOf gives an unmodifiable copy, which keeps the filter's state fixed after load.
        this.filePathHashes = Set.copyOf(filePathHashes);
    }

    public static boolean isDisabled() {
        // True only when the property is set to "true" in any letter case; PipJournalTrigger
        // checks the same flag.
        return Boolean.getBoolean(DISABLED_PROPERTY);
    }

    /// Loads all path hashes from the artifact-cache journals.
    public static Optional<PipContentFilter> load(Path pipCacheDir, ConsoleLogger logger) {
        if (isDisabled()) {
            return Optional.empty();
        }
        Path journal1 = pipCacheDir.resolve(".develocity/pip/artifact-cache/journal-1");
        // With NOFOLLOW_LINKS a symbolic link named journal-1 is not treated as a directory, so no
        // filter is built.
        if (!Files.isDirectory(journal1, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        Set<Long> hashes = new HashSet<>();
        try (Stream<Path> files = Files.list(journal1)) {
            files
                .filter(path -> {
                    String name = path.getFileName().toString();
                    return name.startsWith("journal-") && name.endsWith(".bin");
                })
                .forEach(path -> {
                    // A failing journal only adds a warning; the other journals still fill the
                    // set.
                    if (!readJournalFile(path, hashes)) {
                        logger.warn("Skipping unreadable pip journal '%s'; entries from sibling journals will still be applied.", path.getFileName());
                    }
                });
        } catch (IOException | UncheckedIOException e) {
            logger.warn("Failed to list pip journal directory '%s': %s; no eviction will occur this run.", journal1, describeError(e));
            return Optional.empty();
        }
        // Since accepts keeps only listed hashes, an empty set would reject every path, so no
        // filter is returned.
        if (hashes.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PipContentFilter(hashes));
    }

    /// Reads a journal file and appends entries (hash64(absolutePath)) to the hashes set.
    ///
    /// Returns `true` when the journal was read fully and `false` when it was skipped due to an `IO` error,
    /// a file that is not regular, an oversized file or a size that is not a multiple of 8.
    /// On failure, no entries from this journal are applied.
    private static boolean readJournalFile(Path path, Set<Long> hashes) {
        PipFileJournalReadEvent event = new PipFileJournalReadEvent();
        event.fileName = SensitiveDataRedactor.redactString(path.getFileName().toString());
        event.begin();
        try {
            // NOFOLLOW_LINKS rejects symbolic links and other non-regular entries before their
            // size is read.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                event.errorMessage = "Not a regular file";
                return false;
            }
            long fileSize = Files.size(path);
            if (fileSize > MAX_JOURNAL_BYTES) {
                event.errorMessage = "File size " + fileSize + " exceeds limit of " + MAX_JOURNAL_BYTES + " bytes";
                return false;
            }
            // Each entry is one 8-byte long, so at the 256 MiB limit a file holds 33,554,432
            // entries.
            if (fileSize % 8 != 0) {
                event.errorMessage = "File size " + fileSize + " is not a multiple of 8 bytes";
                return false;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                // Stage raw hashes then merge after the stream reaches EOF cleanly.
                Set<Long> entries = new HashSet<>();
                int entryCount = 0;
                while (true) {
                    long hash;
                    try {
                        // DataInputStream.readLong reads 8 bytes big-endian, and EOFException at
                        // the end of the file stops the loop.
                        hash = in.readLong();
                    } catch (EOFException ignored) {
                        break;
                    }
                    entries.add(hash);
                    entryCount++;
                }
                // Because the merge happens only here, an IOException partway through the file
                // leaves the shared set untouched.
                hashes.addAll(entries);
                event.entryCount = entryCount;
                return true;
            }
        } catch (IOException | UncheckedIOException e) {
            event.errorMessage = SensitiveDataRedactor.describeThrowable(e);
            return false;
        } finally {
            event.commit();
        }
    }

    static String describeError(Throwable t) {
        // Uses the exception's simple class name when its message is null; PipJournalTrigger logs
        // with it.
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }


    @Override
    public boolean accepts(Path absolutePath) {
        // normalize removes . and .. names first, so /cache/a/../b.whl is hashed as /cache/b.whl.
        // The string form uses the platform separator.
        return filePathHashes.contains(PathHasher.hash(absolutePath.normalize().toString()));
    }
}
