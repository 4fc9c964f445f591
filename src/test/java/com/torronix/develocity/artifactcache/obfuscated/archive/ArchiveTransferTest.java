/*
 * Builds gzip-compressed tar archives in memory and passes them to ArchiveTransfer.extractArchive.
 * It checks that a file entry escaping the output directory fails the whole extraction and that
 * only symbolic links resolving inside it are created. The archive helper hands an open tar stream
 * to a TarWriter lambda that adds entries through file and link. It returns the bytes only after
 * closing the stream has written the gzip trailer.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Extraction of a cache entry must not reach outside the directory it extracts into.
 */
class ArchiveTransferTest {

    @TempDir
    Path tmp;

    @Test
    void entryEscapingTheOutputDirectoryAbortsTheExtraction() throws IOException {
        // The output sits two levels below tmp, so "../../escaped" would land directly in tmp,
        // where the last assertion looks for it.
        Path out = tmp.resolve("a/out");
        byte[] archive = archive(tar -> file(tar, "../../escaped", "x"));
        UncheckedIOException failure = assertThrows(UncheckedIOException.class, () -> extract(archive, out));
        // The reason is in the cause's message, which is also passed as the assertion text so a
        // mismatch shows it.
        assertTrue(failure.getCause().getMessage().contains("outside target dir"), failure.getCause().getMessage());
        assertFalse(Files.exists(tmp.resolve("escaped")));
    }

    @Test
    void symbolicLinksAreRestoredOnlyWhenTheyPointInsideTheOutputDirectory() throws IOException {
        // A content root may be given in a form that is not normalized.
        Path out = Files.createDirectories(tmp.resolve("a")).resolve("../out");
        // A real file outside out gives the escaping links an existing target, so their absence
        // cannot come from a dangling target.
        Files.writeString(tmp.resolve("secret"), "secret");
        extract(archive(tar -> {
            file(tar, "dir/file", "content");
            link(tar, "dir/inside", "file");
            // out is tmp/out, so from out/dir this target resolves to tmp/secret, outside out.
            link(tar, "dir/outside", "../../secret");
            link(tar, "dir/absolute", tmp.resolve("secret").toString());
        }), out);
        assertTrue(Files.isSymbolicLink(out.resolve("dir/inside")));
        // Reading through the link reaches dir/file, so its relative target was kept.
        assertEquals("content", Files.readString(out.resolve("dir/inside")));
        // NOFOLLOW_LINKS makes the check see a link itself rather than its target.
        assertFalse(Files.exists(out.resolve("dir/outside"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(out.resolve("dir/absolute"), LinkOption.NOFOLLOW_LINKS));
    }

    private static void extract(byte[] archive, Path out) {
        ArchiveTransfer.extractArchive(new ByteArrayInputStream(archive), out, "entry", 1, message -> { });
    }

    private interface TarWriter {
        void write(TarArchiveOutputStream tar) throws IOException;
    }

    private static byte[] archive(TarWriter writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            // POSIX long-file mode writes names longer than the tar header field as PAX headers
            // instead of failing.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            writer.write(tar);
        }
        return bytes.toByteArray();
    }

    private static void file(TarArchiveOutputStream tar, String name, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name, true);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    private static void link(TarArchiveOutputStream tar, String name, String target) throws IOException {
        // A link entry carries no body; its target travels in the link name field.
        TarArchiveEntry entry = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK, true);
        entry.setLinkName(target);
        tar.putArchiveEntry(entry);
        tar.closeArchiveEntry();
    }
}
