/*
 * Decides which files under the npm download cache may be kept, using SHA-512 hashes recorded in
 * binary journal files. forTarballs and forMetadata each list one journal directory through
 * listJournals. listJournals feeds every journal-*.bin file to readJournalFile, which fills one
 * shared HashSet, and that set becomes the immutable set of a new filter. accepts then checks the
 * hash that a cache path spells out in its last three names. When the property read by isDisabled
 * is set, both factories return empty.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmFileJournalReadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/// File path content filter for npm downloads.
///
/// The last three path components of a file are concatenated; when they form a 128-character hex string,
/// it is treated as the SHA-512 of the file's content and the file is accepted only if that hash was loaded
/// from the journals. Paths that don't carry such a hash are accepted.
///
/// **Concurrency:** All state is immutable after construction ([#sha512Hashes] is an unmodifiable set).
/// Multiple threads can safely call [#accepts(Path)] concurrently without synchronization.
public class NpmContentFilter implements ContentFilter {

    /// Semantically inverse: the system property opts the caller *out* of the filter, so
    /// truthy values disable filtering and absent/`false` enable it.
    static final String DISABLED_PROPERTY =
        "develocity.artifactCache.npm.contentFilter.disabled";

    /**
     * Produces lowercase hex, so each 64-byte digest becomes a 128-character string.
     */
    private static final HexFormat HEX = HexFormat.of();

    private static final int HASH_HEX_LENGTH = 128;

    /// Maximum journal file size for npm (256 MiB).
    private static final long MAX_JOURNAL_BYTES = 256 * 1024 * 1024;

    /// Set of known hex-encoded SHA-512 hashes from the journals.
    final Set<String> sha512Hashes;

    private NpmContentFilter(Set<String> sha512HexHashes) {
        // Set.copyOf makes an unmodifiable copy, so later changes to the loading set cannot reach
        // the filter.
        this.sha512Hashes = Set.copyOf(sha512HexHashes);
    }

    /// `true` when the user has opted out via `-D<DISABLED_PROPERTY>`.
    public static boolean isDisabled() {
        // Boolean.getBoolean is true only when the property is set to "true" in any letter case;
        // any other value leaves the filter on.
        return Boolean.getBoolean(DISABLED_PROPERTY);
    }

    /// Loads sha512 hashes from `journal-1/tarball/`; empty when none were loaded.
    public static Optional<NpmContentFilter> forTarballs(Path npmUserCacheDir, ConsoleLogger logger) {
        return listJournals(npmUserCacheDir, ".develocity/npm/artifact-cache/journal-1/tarball", "tarball", logger)
            .filter(hashes -> !hashes.isEmpty())
            .map(NpmContentFilter::new);
    }

    /// Loads the hashes from `journal-1/metadata/`.
    public static Optional<NpmContentFilter> forMetadata(Path npmUserCacheDir, ConsoleLogger logger) {
        // Unlike forTarballs, an empty hash set still yields a filter, and that filter rejects
        // every path that spells a hash.
        return listJournals(npmUserCacheDir, ".develocity/npm/artifact-cache/journal-1/metadata", "metadata", logger)
            .map(NpmContentFilter::new);
    }

    private static Optional<Set<String>> listJournals(
        Path npmUserCacheDir,
        String relativeDir,
        String journalType,
        ConsoleLogger logger
    ) {
        // Returning empty means the caller gets no filter at all, not one that rejects everything.
        if (isDisabled()) {
            return Optional.empty();
        }
        Path journal1 = npmUserCacheDir.resolve(relativeDir);
        if (!Files.isDirectory(journal1)) {
            return Optional.empty();
        }
        Set<String> hashes = new HashSet<>();
        // Files.list is not recursive and must be closed. Errors met while iterating arrive as
        // UncheckedIOException, which is why that type is also caught below.
        try (Stream<Path> files = Files.list(journal1)) {
            files
                .filter(path -> {
                    String name = path.getFileName().toString();
                    return name.startsWith("journal-") && name.endsWith(".bin");
                })
                .forEach(path -> {
                    // A bad journal only logs a warning; the other journals still add their hashes
                    // to the same set.
                    if (!readJournalFile(path, journalType, hashes)) {
                        logger.warn("Skipping unreadable npm journal '%s'; entries from sibling journals will still be applied.", path.getFileName());
                    }
                });
        } catch (IOException | UncheckedIOException e) {
            logger.warn("Failed to list npm journal directory '%s': %s; no eviction will occur this run.", journal1, describeError(e));
            return Optional.empty();
        }
        return Optional.of(hashes);
    }

    /// Reads a journal file and adds the hex-encoded SHA-512 digests to the hashes set.
    ///
    /// Format: sequence of 64-byte raw SHA-512 digests (binary).
    ///
    /// Returns `true` when the journal was read fully and `false` when it was skipped due to an `IO` error,
    /// an oversized file or a size that is not a multiple of 64.
    /// On failure, entries read so far from this journal are still applied.
    private static boolean readJournalFile(Path path, String journalType, Set<String> hashes) {
        // The event is begun before any file access and committed in finally. Every exit,
        // including the early size returns, therefore records it with either an entry count or an
        // error message.
        NpmFileJournalReadEvent event = new NpmFileJournalReadEvent();
        event.journalType = journalType;
        event.fileName = SensitiveDataRedactor.redactString(path.getFileName().toString());
        event.begin();
        try {
            long fileSize = Files.size(path);
            if (fileSize > MAX_JOURNAL_BYTES) {
                event.errorMessage = "File size " + fileSize + " exceeds limit of " + MAX_JOURNAL_BYTES + " bytes";
                return false;
            }
            // Each entry is exactly 64 raw bytes, so a remainder means the file cannot be split
            // into entries. At the 256 MiB limit a file holds 4,194,304 entries.
            if (fileSize % 64 != 0) {
                event.errorMessage = "File size " + fileSize + " is not a multiple of 64";
                return false;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                byte[] buf = new byte[64];
                int entryCount = 0;
                while (true) {
                    try {
                        // readFully either fills all 64 bytes or throws EOFException, which is
                        // taken as the end of the journal.
                        in.readFully(buf);
                    } catch (EOFException ignored) {
                        event.entryCount = entryCount;
                        break;
                    }
                    // Duplicate digests, within one journal or across several, collapse in the
                    // HashSet, while entryCount counts every record read.
                    hashes.add(HEX.formatHex(buf));
                    entryCount++;
                }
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
        // Falls back to the exception's simple class name when it has no message, so log lines
        // never show "null". NpmJournalTrigger uses it too.
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    /// Accepts paths whose last three components don't form a hex SHA-512; otherwise only known hashes.
    @Override
    public boolean accepts(Path absolutePath) {
        // Paths with fewer than three names cannot carry a split hash and are accepted.
        int nameCount = absolutePath.getNameCount();
        if (nameCount < 3) {
            return true;
        }
        String seg0 = absolutePath.getName(nameCount - 3).toString();
        String seg1 = absolutePath.getName(nameCount - 2).toString();
        String seg2 = absolutePath.getName(nameCount - 1).toString();
        // For a path ending in ab/cd/ followed by a 124-character hex file name, the three parts
        // join to 2 + 2 + 124 = 128 characters and are looked up as one hash.
        String sha512Hex = seg0 + seg1 + seg2;
        // Any other length means the path is not hash-shaped, so it is kept.
        if (sha512Hex.length() != HASH_HEX_LENGTH) {
            return true;
        }
        // Ensure the hash contains only hexadecimal characters.
        for (int i = 0; i < HASH_HEX_LENGTH; i++) {
            if (!HexFormat.isHexDigit(sha512Hex.charAt(i))) {
                return true;
            }
        }
        // Only a well-formed hash that no journal listed is rejected.
        return sha512Hashes.contains(sha512Hex);
    }
}
