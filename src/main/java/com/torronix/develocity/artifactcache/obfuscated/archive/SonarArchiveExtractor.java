/*
 * Unpacks restored archives into marker directories that sit beside them. A marker is an empty
 * directory named after a .tar.gz, .tgz or .zip file in the same element directory plus
 * "_extracted". handle lists the markers, pairs each with its archive, dispatches by suffix
 * and totals the bytes written. A failing archive is logged and flagged without stopping the
 * others. The counts, the failure flag and the redacted directory path are reported on a
 * SonarArchiveExtractionEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.events.SonarArchiveExtractionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonarArchiveExtractor implements RestoredElementHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SonarArchiveExtractor.class);

    private static final List<String> ARCHIVE_SUFFIXES = List.of(
            ".tar.gz",
            ".tgz",
            ".zip"
    );

    @Override
    public void handle(Path restoredElementDir) {
        // A missing path or a plain file returns before any event is created.
        if (!Files.isDirectory(restoredElementDir)) {
            return;
        }

        SonarArchiveExtractionEvent event = new SonarArchiveExtractionEvent();
        event.begin();
        int archivesExtracted = 0;
        long bytesWritten = 0L;
        boolean failed = false;

        List<Path> markerDirs = listMarkerDirs(restoredElementDir);
        for (Path markerDir : markerDirs) {
            // A marker without a matching archive is skipped and does not count as a failure.
            Path archive = archiveForMarker(markerDir);
            if (archive == null) {
                continue;
            }
            try {
                // If extraction throws, the addition never happens, so bytes from a partly
                // extracted archive are left out of the total.
                bytesWritten += extractArchive(archive, markerDir);
                archivesExtracted++;
            } catch (IOException | RuntimeException ex) {
                failed = true;
                LOG.warn("Failed to extract sonar archive {} into {}", archive, markerDir, ex);
            }
        }

        // Fields are filled and the path redacted only when the event will actually be committed.
        if (event.shouldCommit()) {
            event.elementDirectory = SensitiveDataRedactor.redactPath(restoredElementDir);
            event.archivesExtracted = archivesExtracted;
            event.bytesWritten = bytesWritten;
            event.failed = failed;
            event.commit();
        }
    }

    private static List<Path> listMarkerDirs(Path elementDir) {
        List<Path> result = new ArrayList<>();
        try (Stream<Path> entries = Files.list(elementDir)) {
            // Only empty directories qualify, so a marker that already has content is not
            // extracted into again.
            entries.filter(p -> p.getFileName().toString().endsWith("_extracted"))
                    .filter(Files::isDirectory)
                    .filter(SonarArchiveExtractor::isEmptyDir)
                    .forEach(result::add);
        } catch (IOException e) {
            // If the listing fails, the warning is logged and no markers are returned.
            LOG.warn("Failed to list contents of sonar element directory {}: {}", elementDir, e.getMessage());
        }
        return result;
    }

    private static @Nullable Path archiveForMarker(Path markerDir) {
        String markerName = markerDir.getFileName().toString();
        if (!markerName.endsWith("_extracted")) {
            return null;
        }
        // For example, "app.tar.gz_extracted" yields "app.tar.gz", which has an accepted suffix
        // and is looked up as a sibling of the marker.
        String archiveName = markerName.substring(0, markerName.length() - "_extracted".length());
        if (ARCHIVE_SUFFIXES.stream().noneMatch(archiveName::endsWith)) {
            return null;
        }
        Path archive = markerDir.resolveSibling(archiveName);
        return Files.isRegularFile(archive) ? archive : null;
    }

    private static boolean isEmptyDir(Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            return children.findAny().isEmpty();
        } catch (IOException e) {
            LOG.warn("Failed to inspect marker directory {}: {}", dir, e.getMessage());
            // A directory that cannot be read counts as not empty, so it is skipped.
            return false;
        }
    }

    private static long extractArchive(Path archive, Path targetDir) throws IOException {
        String name = archive.getFileName().toString();
        // Anything other than .zip is read as gzip-compressed tar, which covers .tar.gz and .tgz.
        if (name.endsWith(".zip")) {
            return extractZip(archive, targetDir);
        }
        return extractTarGz(archive, targetDir);
    }

    private static long extractTarGz(Path archive, Path targetDir) throws IOException {
        try (InputStream fileIn = Files.newInputStream(archive);
             GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(fileIn);
             TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn, StandardCharsets.UTF_8.name())) {
            return ArchiveTransfer.extractEntries(tarIn, targetDir).bytes();
        }
    }

    private static long extractZip(Path archive, Path targetDir) throws IOException {
        // The target is created up front, so an archive with no entries still leaves its directory
        // in place.
        Files.createDirectories(targetDir);
        long totalWritten = 0L;
        try (InputStream fileIn = Files.newInputStream(archive);
             ZipInputStream zipIn = new ZipInputStream(fileIn)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                Path resolved = targetDir.resolve(entry.getName()).normalize();
                // The check runs after normalizing, so names with ".." are caught. For example,
                // with target /e/m, "../../x" becomes /x and aborts the archive, keeping entries
                // already written.
                if (!resolved.startsWith(targetDir)) {
                    throw new IOException("Zip entry is outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                } else {
                    // Parents are created because a zip may list files without separate directory
                    // entries.
                    Files.createDirectories(resolved.getParent());
                    try (OutputStream out = Files.newOutputStream(resolved)) {
                        // transferTo copies only the current entry's bytes, up to the end of that
                        // entry.
                        totalWritten += zipIn.transferTo(out);
                    }
                }
            }
        }
        return totalWritten;
    }
}
