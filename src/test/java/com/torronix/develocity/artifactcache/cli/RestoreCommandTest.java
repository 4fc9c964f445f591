package com.torronix.develocity.artifactcache.cli;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the restore command through the main class against a local cache directory, which the
 * command reads in place of a remote Edge.
 */
class RestoreCommandTest {

    private static final String MANIFEST = """
        {"version": 2, "metadata": {"inceptionDate": "2026-12-20T00:00:00Z", "creationDate": "2026-12-24T00:00:00Z", "generation": 2},
         "cacheEntries": {"NPM_CACHE": {"npm-content-v2": {"metadata": {"inceptionDate": "2026-12-20T00:00:00Z", "size": -1, "files": 1, "generation": 2},
           "entries": [{"key": "key1", "path": "_cacache/content-v2/sha512/ab"}, {"key": "missing1", "path": "_cacache/content-v2/sha512/zz"}]}}},
         "dynamicContentRoots": {}, "hash": "abc", "dockerImages": []}
        """;

    @TempDir
    Path tmp;
    private String originalHome;

    @BeforeEach
    void useTemporaryHome() throws IOException {
        originalHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        Path cache = tmp.resolve("cache");
        Files.createDirectories(cache.resolve("manifests"));
        Files.writeString(cache.resolve("manifests/myimage-abc"), MANIFEST);
        Files.createDirectories(cache.resolve("entries"));
        writeEntry(cache.resolve("entries/key1"), "_cacache/content-v2/sha512/ab/file1", "cached content");
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", originalHome);
    }

    @Test
    void restoresFoundEntriesAndRecordsMetricsAndProfile() throws IOException {
        Run run = restore("--cache-metrics-file", tmp.resolve("metrics.json").toString());
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("cached content", Files.readString(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        assertTrue(run.output().contains("1 entry was successfully restored"), run.output());
        assertTrue(run.output().contains("1 entry was not found"), run.output());
        String metrics = Files.readString(tmp.resolve("metrics.json"));
        assertTrue(metrics.contains("\"restoredArtifactsCount\" : 1") && metrics.contains("\"notFoundArtifactsCount\" : 1"), metrics);
        try (var reports = Files.list(tmp.resolve("home/.develocity/artifact-cache"))) {
            assertTrue(reports.anyMatch(file -> file.getFileName().toString().endsWith(".jfr")));
        }
    }

    @Test
    void dryRunRestoresNothing() {
        Run run = restore("--dry-run");
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
    }

    @Test
    void refreshDueByGenerationSkipsTheGroup() {
        Run run = restore("--refresh-every-generation", "2");
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        assertTrue(run.output().contains("0 entries were successfully restored"), run.output());
    }

    @Test
    void missingEdgeAndServerIsRejected() {
        Run run = run("restore", "--npm-home", tmp.resolve("npm").toString());
        assertTrue(run.exitCode() != 0, run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache")));
    }

    private Run restore(String... extra) {
        List<String> args = new ArrayList<>(List.of(
            "restore",
            "--local-cache-directory", tmp.resolve("cache").toString(),
            "--dv-edge", "http://127.0.0.1:1",
            "--npm-home", tmp.resolve("npm").toString(),
            "--image-name", "myimage"));
        args.addAll(List.of(extra));
        return run(args.toArray(String[]::new));
    }

    private static Run run(String... args) {
        PrintStream originalOut = System.out;
        PrintStream originalErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            int exitCode = ArtifactCacheCli.run(args);
            return new Run(exitCode, out.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
    }

    private static void writeEntry(Path archive, String name, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (OutputStream file = Files.newOutputStream(archive);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(file))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
    }

    private record Run(int exitCode, String output) {
    }
}
