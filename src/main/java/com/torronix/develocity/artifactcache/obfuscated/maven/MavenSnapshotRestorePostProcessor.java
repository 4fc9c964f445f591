/*
 * Gives a restored Maven snapshot version directory its -SNAPSHOT named files. Maven keeps a
 * snapshot as timestamped files, such as lib-2.0-20250416.120000-3.jar, together with copies named
 * after the snapshot version, such as lib-2.0-SNAPSHOT.jar. The copies are made again from the
 * timestamp and build number that a maven-metadata-*.xml in the directory names; when several
 * metadata files name one, the newest wins. A directory that is not a snapshot version is skipped,
 * and one without such metadata is left as it is. The count of copies and the redacted directory
 * path are reported on a MavenSnapshotRestorePostProcessEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.archive.RestoredElementHandler;
import com.torronix.develocity.artifactcache.obfuscated.events.MavenSnapshotRestorePostProcessEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenSnapshotRestorePostProcessor implements RestoredElementHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MavenSnapshotRestorePostProcessor.class);

    private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

    private static final Pattern TIMESTAMP = Pattern.compile("<timestamp>([^<]+)</timestamp>");
    private static final Pattern BUILD_NUMBER = Pattern.compile("<buildNumber>([^<]+)</buildNumber>");

    @Override
    public void handle(Path restoredElementDir) {
        // Release versions and plain files return before any event is created.
        String version = restoredElementDir.getFileName().toString();
        if (!version.endsWith(SNAPSHOT_SUFFIX) || !Files.isDirectory(restoredElementDir)) {
            return;
        }

        MavenSnapshotRestorePostProcessEvent event = new MavenSnapshotRestorePostProcessEvent();
        event.begin();
        int filesCopied = 0;

        // For example, lib/2.0-SNAPSHOT with timestamp 20250416.120000 and build number 3 copies
        // lib-2.0-20250416.120000-3.jar to lib-2.0-SNAPSHOT.jar.
        String artifactPrefix = restoredElementDir.getParent().getFileName() + "-";
        Optional<String> snapshot = newestSnapshot(restoredElementDir);
        if (snapshot.isPresent()) {
            String baseVersion = version.substring(0, version.length() - SNAPSHOT_SUFFIX.length());
            String timestampedPrefix = artifactPrefix + baseVersion + "-" + snapshot.get();
            for (Path file : list(restoredElementDir)) {
                String name = file.getFileName().toString();
                // The character after the prefix keeps build 3 from matching the files of build 30.
                if (name.startsWith(timestampedPrefix + ".") || name.startsWith(timestampedPrefix + "-")) {
                    Path copy = file.resolveSibling(artifactPrefix + version + name.substring(timestampedPrefix.length()));
                    try {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                        filesCopied++;
                    } catch (IOException ex) {
                        LOG.warn("Failed to copy Maven snapshot file {} to {}", file, copy, ex);
                    }
                }
            }
        }

        if (event.shouldCommit()) {
            event.elementDirectory = SensitiveDataRedactor.redactPath(restoredElementDir);
            event.filesCopied = filesCopied;
            event.commit();
        }
    }

    /**
     * The snapshot named by the metadata files, as "timestamp-buildNumber", for example
     * "20250416.120000-3". A snapshot installed locally has metadata naming neither, so it gives
     * none.
     */
    private static Optional<String> newestSnapshot(Path versionDir) {
        return list(versionDir).stream()
                .filter(p -> p.getFileName().toString().startsWith("maven-metadata-") && p.getFileName().toString().endsWith(".xml"))
                .map(MavenSnapshotRestorePostProcessor::readSnapshot)
                .flatMap(Optional::stream)
                .max(Comparator.naturalOrder());
    }

    private static Optional<String> readSnapshot(Path metadata) {
        try {
            String xml = Files.readString(metadata);
            Matcher timestamp = TIMESTAMP.matcher(xml);
            Matcher buildNumber = BUILD_NUMBER.matcher(xml);
            if (timestamp.find() && buildNumber.find()) {
                return Optional.of(timestamp.group(1).trim() + "-" + buildNumber.group(1).trim());
            }
        } catch (IOException ex) {
            LOG.warn("Failed to read Maven metadata {}: {}", metadata, ex.getMessage());
        }
        return Optional.empty();
    }

    private static List<Path> list(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.toList();
        } catch (IOException e) {
            // If the listing fails, the warning is logged and the directory is left as it is.
            LOG.warn("Failed to list contents of Maven snapshot directory {}: {}", dir, e.getMessage());
            return List.of();
        }
    }
}
