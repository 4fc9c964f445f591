/*
 * Runs the restore command end to end through ArtifactCacheCli.run, mostly in the test JVM with
 * System.out and System.err captured and user.home pointed at a temporary directory. When the
 * command must see environment variables or a docker command on the PATH, it runs in a child JVM
 * instead. Setup writes a cache directory holding a manifest for image "myimage" and one entry
 * archive. Tests then rewrite the manifest, add archives or local files, and check restored files,
 * printed counts, the metrics file and the JFR recording found below the temporary home. Failure
 * paths use unreachable URLs or a loopback HTTP server.
 */
package com.torronix.develocity.artifactcache.cli;

import com.sun.net.httpserver.HttpServer;
import com.torronix.develocity.artifactcache.obfuscated.archive.KeyEncoder;
import com.torronix.develocity.artifactcache.obfuscated.events.MavenSnapshotRestorePostProcessEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.VersionEvent;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the restore command through the main class against a local cache directory, which the
 * command reads in place of a remote Edge.
 */
class RestoreCommandTest {

    /**
     * "%1$s" is filled with one timestamp used for every date. Two entries are listed but only
     * key1 gets an archive in setup, so a plain run restores one entry and reports one as not
     * found. The group's generation of 2 is what refreshDueByGenerationSkipsTheGroup relies on,
     * and its size of -1 is what dryRunNamesTheSizeReason replaces.
     */
    private static final String MANIFEST = """
        {"version": 2, "metadata": {"inceptionDate": "%1$s", "creationDate": "%1$s", "generation": 2},
         "cacheEntries": {"NPM_CACHE": {"npm-content-v2": {"metadata": {"inceptionDate": "%1$s", "size": -1, "files": 1, "generation": 2},
           "entries": [{"key": "key1", "path": "_cacache/content-v2/sha512/ab"}, {"key": "missing1", "path": "_cacache/content-v2/sha512/zz"}]}}},
         "dynamicContentRoots": {}, "hash": "abc", "dockerImages": []}
        """;

    /**
     * JUnit creates a fresh directory for each test. It holds the home, cache and restore target
     * directories, so tests cannot see each other's files.
     */
    @TempDir
    Path tmp;
    /**
     * Saved before each test so restoreHome can put it back, since user.home is a JVM-wide
     * property read by later tests.
     */
    private String originalHome;

    @BeforeEach
    void useTemporaryHome() throws IOException {
        originalHome = System.getProperty("user.home");
        // CommandContext.fromProcess reads user.home from the system properties. Setting it here
        // moves keys.properties, the autodetected .m2 and .npm directories and the report
        // directory under the temporary home.
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        Path cache = tmp.resolve("cache");
        Files.createDirectories(cache.resolve("manifests"));
        // The manifest file name is the image name plus the manifest hash "abc". Both the image
        // and group dates are set five days back.
        Files.writeString(cache.resolve("manifests/myimage-abc"), MANIFEST.formatted(Instant.now().minus(Duration.ofDays(5))));
        Files.createDirectories(cache.resolve("entries"));
        // The archive's inner path is relative to the content root. With --npm-home pointing at
        // tmp/npm, this file is restored to npm/_cacache/content-v2/sha512/ab/file1.
        writeEntry(cache.resolve("entries/key1"), "_cacache/content-v2/sha512/ab/file1", "cached content");
    }

    @AfterEach
    void restoreHome() {
        // Runs even when the test fails, so the property never keeps pointing at a deleted
        // temporary directory.
        System.setProperty("user.home", originalHome);
    }

    @Test
    void restoresFoundEntriesAndRecordsMetricsAndProfile() throws IOException {
        Run run = restore("--cache-metrics-file", tmp.resolve("metrics.json").toString());
        assertEquals(0, run.exitCode(), run.output());
        // The restore target is the npm home joined with the path stored inside the entry archive.
        assertEquals("cached content", Files.readString(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        assertTrue(run.output().contains("1 entry was successfully restored"), run.output());
        assertTrue(run.output().contains("1 entry was not found"), run.output());
        String metrics = Files.readString(tmp.resolve("metrics.json"));
        // The metrics file is matched as text, including the space on both sides of each colon. A
        // change in how the JSON is printed fails this assertion even if the counts are right.
        assertTrue(metrics.contains("\"restoredArtifactsCount\" : 1") && metrics.contains("\"notFoundArtifactsCount\" : 1"), metrics);
        // The command writes its recording below home/.develocity/artifact-cache. The stream from
        // Files.list is closed by try-with-resources.
        try (var reports = Files.list(tmp.resolve("home/.develocity/artifact-cache"))) {
            assertTrue(reports.anyMatch(file -> file.getFileName().toString().endsWith(".jfr")));
        }
    }

    @Test
    void recordingStartsWithTheVersionOfTheCli() throws IOException {
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        // Events are selected by type name, so this counts only the version events of the run.
        List<RecordedEvent> versions = recordedEvents().stream()
            .filter(event -> event.getEventType().getName().equals(VersionEvent.EVENT_NAME))
            .toList();
        // Exactly one version event is expected. A second one would mean the version is recorded
        // more than once per run.
        assertEquals(1, versions.size(), versions.toString());
        assertEquals("1.0.0", versions.get(0).getString("version"));
        // No option turns sensitive data on in this run, so the recording must report it as
        // pseudonymized.
        assertTrue(versions.get(0).getBoolean("sensitiveDataPseudonymized"));
    }

    @Test
    void recordingWithoutSensitiveDataHoldsNeitherTheContentRootNorTheImageName() throws IOException {
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        // The printed form of the events lists their field names and values. This checks that the
        // npmCache field is present but holds neither the real npm path nor the image name, and
        // that no jdk.SystemProcess event was recorded.
        String recording = recordedEvents().toString();
        assertTrue(recording.contains("npmCache = "), recording);
        assertFalse(recording.contains("jdk.SystemProcess"), recording);
        assertFalse(recording.contains(tmp.resolve("npm").toString()), recording);
        assertFalse(recording.contains("myimage"), recording);
    }

    private List<RecordedEvent> recordedEvents() throws IOException {
        try (var reports = Files.list(tmp.resolve("home/.develocity/artifact-cache"))) {
            // Each test here runs the command once before reading, so the first .jfr file is the
            // run's recording. orElseThrow fails the test when no recording was written.
            return RecordingFile.readAllEvents(reports.filter(file -> file.getFileName().toString().endsWith(".jfr")).findFirst().orElseThrow());
        }
    }

    @Test
    void restoresTheMavenRepository() throws IOException {
        // The manifest is replaced by one with a single MAVEN_REPOSITORY group whose entry
        // "single" covers org/x/1.0.
        writeSingleEntryManifest("MAVEN_REPOSITORY", "maven-repository", "org/x/1.0");
        writeEntry(tmp.resolve("cache/entries/single"), "org/x/1.0/x-1.0.jar", "jar");
        // The target comes from --maven-repository, and no --npm-home is passed.
        Run run = restoreInto("--maven-repository", "repository");
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("jar", Files.readString(tmp.resolve("repository/org/x/1.0/x-1.0.jar")));
    }

    @Test
    void restoresTheMavenRepositoryOfTheAutodetectedMavenHome() throws IOException {
        // Only a .m2 directory in the temporary home is created, and no Maven option is passed.
        // The restore must still land in home/.m2/repository.
        Files.createDirectories(tmp.resolve("home/.m2"));
        writeSingleEntryManifest("MAVEN_REPOSITORY", "maven-repository", "org/x/1.0");
        writeEntry(tmp.resolve("cache/entries/single"), "org/x/1.0/x-1.0.jar", "jar");
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("jar", Files.readString(tmp.resolve("home/.m2/repository/org/x/1.0/x-1.0.jar")));
    }

    @Test
    void restoredMavenSnapshotGetsItsSnapshotNamedCopies() throws IOException {
        writeSingleEntryManifest("MAVEN_REPOSITORY", "maven-repository", "org/x/lib/2.0-SNAPSHOT");
        // The timestamp and build number in maven-metadata-central.xml match those in the jar and
        // pom names. That match is what lets the restore derive the plain -SNAPSHOT file names.
        writeEntry(tmp.resolve("cache/entries/single"),
            "org/x/lib/2.0-SNAPSHOT/lib-2.0-20250416.120000-3.jar", "jar",
            "org/x/lib/2.0-SNAPSHOT/lib-2.0-20250416.120000-3.pom", "pom",
            "org/x/lib/2.0-SNAPSHOT/maven-metadata-central.xml",
            "<metadata><versioning><snapshot><timestamp>20250416.120000</timestamp><buildNumber>3</buildNumber></snapshot></versioning></metadata>");
        Run run = restoreInto("--maven-repository", "repository");
        assertEquals(0, run.exitCode(), run.output());
        // The copies carry the version directory's name, here 2.0-SNAPSHOT, in place of the
        // timestamp and build number.
        assertEquals("jar", Files.readString(tmp.resolve("repository/org/x/lib/2.0-SNAPSHOT/lib-2.0-SNAPSHOT.jar")));
        assertEquals("pom", Files.readString(tmp.resolve("repository/org/x/lib/2.0-SNAPSHOT/lib-2.0-SNAPSHOT.pom")));
        // filesCopied is 2 because only the jar and the pom get copies, not the metadata file.
        assertTrue(recordedEvents().stream().anyMatch(event ->
            event.getEventType().getName().equals(MavenSnapshotRestorePostProcessEvent.NAME) && event.getInt("filesCopied") == 2));
    }

    @Test
    void restoredSonarArchivesAreUnpackedIntoTheirMarkers() throws IOException {
        // A SONAR group whose entry covers cache/abc. Its archive is built by hand below because
        // writeEntry only stores text contents and regular files.
        writeSingleEntryManifest("SONAR", "sonar-home", "cache/abc");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("plugin/x.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // The archive holds the zip bytes as cache/abc/plugin.zip and an empty
        // cache/abc/plugin.zip_extracted/ directory. The test expects the zip to be unpacked into
        // that directory.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp.resolve("cache/entries/single"))))) {
            TarArchiveEntry pluginZip = new TarArchiveEntry("cache/abc/plugin.zip");
            // A tar entry's size must be set before it is added and must equal the bytes written.
            // Otherwise closeArchiveEntry fails.
            pluginZip.setSize(zip.size());
            tar.putArchiveEntry(pluginZip);
            tar.write(zip.toByteArray());
            tar.closeArchiveEntry();
            // The trailing slash makes this a directory entry with no content.
            tar.putArchiveEntry(new TarArchiveEntry("cache/abc/plugin.zip_extracted/"));
            tar.closeArchiveEntry();
        }
        Run run = restoreInto("--sonar-home", "sonar");
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("x", Files.readString(tmp.resolve("sonar/cache/abc/plugin.zip_extracted/plugin/x.txt")));
    }

    private void writeSingleEntryManifest(String rootKind, String typeName, String path) throws IOException {
        String created = Instant.now().minus(Duration.ofDays(1)).toString();
        // The whole setup manifest is overwritten, so key1 and missing1 are no longer listed. The
        // arguments fill %2$s with the root kind, %3$s with the type name and %4$s with the entry
        // path.
        Files.writeString(tmp.resolve("cache/manifests/myimage-abc"), """
            {"version": 2, "metadata": {"inceptionDate": "%1$s", "creationDate": "%1$s", "generation": 1},
             "cacheEntries": {"%2$s": {"%3$s": {"metadata": {"inceptionDate": "%1$s", "size": -1, "files": 1, "generation": 1},
               "entries": [{"key": "single", "path": "%4$s"}]}}},
             "dynamicContentRoots": {}, "hash": "abc", "dockerImages": []}
            """.formatted(created, rootKind, typeName, path));
    }

    /**
     * Like restore, but with a caller-chosen root option, such as --maven-repository or
     * --sonar-home, in place of --npm-home. The directory is resolved under tmp.
     */
    private Run restoreInto(String rootOption, String directory) {
        return run("restore", "--local-cache-directory", tmp.resolve("cache").toString(), "--dv-edge", "http://127.0.0.1:1",
            rootOption, tmp.resolve(directory).toString(), "--image-name", "myimage");
    }

    @Test
    void pullRequestRestoresItsHeadBranchImageBeforeItsBaseBranchOne() throws IOException, InterruptedException {
        // With no --image-name, the image name is built from the CI variables below and the
        // platform that runInNewJvm fixes. The manifest file name is the encoded SHA-256 of that
        // name plus "-abc". The head branch copy is made first.
        Path head = tmp.resolve("cache/manifests/" + KeyEncoder.encode(DigestUtils.sha256("o/r~wf~job~linux-x64~feature")) + "-abc");
        Files.copy(tmp.resolve("cache/manifests/myimage-abc"), head);
        Files.copy(tmp.resolve("cache/manifests/myimage-abc"),
            tmp.resolve("cache/manifests/" + KeyEncoder.encode(DigestUtils.sha256("o/r~wf~job~linux-x64~main")) + "-abc"));
        // GITHUB_HEAD_REF and GITHUB_BASE_REF give the two candidate names. They differ only in
        // the last part, feature or main.
        Map<String, String> pullRequest = Map.of("GITHUB_ACTIONS", "true", "GITHUB_REPOSITORY", "o/r", "GITHUB_WORKFLOW", "wf",
            "GITHUB_JOB", "job", "GITHUB_BASE_REF", "main", "GITHUB_HEAD_REF", "feature");
        String[] args = {"restore", "--local-cache-directory", tmp.resolve("cache").toString(), "--dv-edge", "http://127.0.0.1:1",
            "--npm-home", tmp.resolve("npm").toString()};
        // A child JVM is needed because the command reads these variables from the process
        // environment, which the test JVM cannot change.
        Run run = runInNewJvm(pullRequest, args);
        assertEquals(0, run.exitCode(), run.output());
        // The trailing space stops the assertion from also matching a longer image name that
        // starts with the same text.
        assertTrue(run.output().contains("Restored image o/r~wf~job~linux-x64~feature "), run.output());
        // With the head branch manifest gone, the second run must fall back to the base branch
        // image.
        Files.delete(head);
        run = runInNewJvm(pullRequest, args);
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Restored image o/r~wf~job~linux-x64~main "), run.output());
    }

    @Test
    void dockerRunPrintsTheRestoredImageHeaderOnce() throws IOException, InterruptedException {
        Run run = restoreWithDocker();
        assertEquals(0, run.exitCode(), run.output());
        // Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one
        // even when the header ends the output. For example, "x Restored image y" gives two
        // pieces, meaning one header.
        assertEquals(1, run.output().split("Restored image ", -1).length - 1, run.output());
        assertTrue(run.output().contains("- docker-image-store: "), run.output());
    }

    @Test
    void noRestoredImageIsPrintedWhenNoImageMatched() throws IOException {
        // With the only manifest removed, no image can match "myimage".
        Files.delete(tmp.resolve("cache/manifests/myimage-abc"));
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("No cache image was found"), run.output());
        assertFalse(run.output().contains("Restored image"), run.output());
    }

    @Test
    void dryRunRestoresNothing() {
        Run run = restore("--dry-run");
        assertEquals(0, run.exitCode(), run.output());
        // The archive for key1 exists, yet with --dry-run nothing may be written to the npm home.
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
    }

    @Test
    void dryRunNamesTheSizeReason() throws IOException {
        // The group size is changed from -1 to 1 and the dates are set to now. With a delta of
        // 10B, the dry run must print that a refresh is required and name npm-content-v2 as the
        // group that grew.
        Files.writeString(tmp.resolve("cache/manifests/myimage-abc"), MANIFEST.formatted(Instant.now()).replace("\"size\": -1", "\"size\": 1"));
        Run run = restore("--dry-run", "--refresh-on-size-limit-delta", "10B");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("cache refresh required: true (npm-content-v2: grew by"), run.output());
    }

    @Test
    void refreshDueByGenerationSkipsTheGroup() {
        // The setup manifest's group is at generation 2, so refreshing every 2 generations makes
        // it due. It is skipped rather than restored, leaving 0 restored entries.
        Run run = restore("--refresh-every-generation", "2");
        assertEquals(0, run.exitCode(), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        assertTrue(run.output().contains("0 entries were successfully restored"), run.output());
    }

    @Test
    void missingEdgeAndServerIsRejected() {
        // Neither a local cache directory, an Edge nor a server is given. The command must fail
        // before touching the npm home.
        Run run = run("restore", "--npm-home", tmp.resolve("npm").toString());
        assertTrue(run.exitCode() != 0, run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache")));
    }

    @Test
    void corruptEntryIsCountedAsFailedAndDropsTheNpmIndex() throws IOException {
        // The manifest is rewritten to list only key1, so no not-found entry adds to the counts.
        writeManifest(2);
        // Three bytes are not a gzip stream, so extracting key1 fails.
        Files.write(tmp.resolve("cache/entries/key1"), new byte[] {1, 2, 3});
        // An npm index bucket is present before the run. After a failed content entry it is
        // expected to be deleted with the whole index-v5 directory.
        Path index = Files.createDirectories(tmp.resolve("npm/_cacache/index-v5/00")).resolve("bucket");
        Files.writeString(index, "index");
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("1 entry failed to be restored"), run.output());
        assertTrue(run.output().contains("Deleted npm index cache directory"), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/index-v5")));
        // The content directory of the failed entry must not remain, not even partly.
        assertFalse(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab")));
    }

    @Test
    void npmIndexIsKeptWhenEveryContentEntryIsRestored() throws IOException {
        writeManifest(2);
        Path index = Files.createDirectories(tmp.resolve("npm/_cacache/index-v5/00")).resolve("bucket");
        Files.writeString(index, "index");
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("cached content", Files.readString(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        // With every content entry restored, the index that existed before is left in place.
        assertTrue(Files.isRegularFile(index), run.output());
    }

    @Test
    void entryPresentInTheTargetIsSkippedNotOverwritten() throws IOException {
        writeManifest(2);
        // A local file at the same path as the archive's file. The restore must leave it as it is.
        Path local = Files.createDirectories(tmp.resolve("npm/_cacache/content-v2/sha512/ab")).resolve("file1");
        Files.writeString(local, "local content");
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertEquals("local content", Files.readString(local));
        assertTrue(run.output().contains("1 entry was skipped"), run.output());
        // The skipped entry is counted as skipped, not as restored.
        assertTrue(run.output().contains("0 entries were successfully restored"), run.output());
    }

    @Test
    void invalidRefreshOptionsAreAllReportedAndNothingIsRestored() {
        // Both options are invalid in the same run. Both messages are expected, so validation
        // reports every error instead of stopping at the first. The second message shows the
        // percent value printed as a decimal.
        Run run = restore("--refresh-every-generation", "0", "--refresh-on-size-limit-percent", "0");
        assertTrue(run.exitCode() != 0, run.output());
        assertTrue(run.output().contains("--refresh-every-generation must be positive, but was: 0"), run.output());
        assertTrue(run.output().contains("--refresh-on-size-limit-percent must be positive, but was: 0.0"), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache")));
    }

    @Test
    void stoppedRestoreEndsWithExitCodeOneAndKeepsAnNpmIndexThatExistedBefore() throws IOException {
        Path index = Files.createDirectories(tmp.resolve("npm/_cacache/index-v5/00")).resolve("bucket");
        Files.writeString(index, "index");
        // Without a local cache directory the Edge is used, and no access key is set for it.
        Run run = run("restore", "--dv-edge", "http://127.0.0.1:1", "--npm-home", tmp.resolve("npm").toString(), "--image-name", "myimage");
        // Exit code 1 marks a stopped restore, unlike the exit code 0 of runs that merely count
        // failed entries or images.
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("access key for the host 127.0.0.1"), run.output());
        // The index existed before the run and must survive a stop, because the stop comes before
        // any content is restored.
        assertTrue(Files.isRegularFile(index), run.output());
    }

    @Test
    void stopIsPrintedAsItsMessageWithoutTheExceptionClass() throws IOException {
        // A manifest that is not valid JSON stops the run, even as a dry run.
        Files.writeString(tmp.resolve("cache/manifests/myimage-abc"), "{not json");
        Run run = restore("--dry-run");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Failed to parse image file"), run.output());
        // Only the message reaches the output, without the exception class name or stack trace
        // text.
        assertFalse(run.output().contains("Exception"), run.output());
    }

    @Test
    void edgeLocatedThroughTheServerIsCheckedInWithTheKeyFromKeysProperties() throws IOException {
        // The server points the client back at itself as the Edge. Check-in then returns a token
        // that cannot be verified, so the run stops with exit code 1.
        Run run = restoreThroughServer("{\"name\": \"edge-1\", \"url\": \"%s\"}");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("could not verify this Develocity deployment"), run.output());
    }

    @Test
    void serverWithoutAPreferredEdgeLocationIsReported() throws IOException {
        // An empty JSON object means the server names no preferred Edge location.
        Run run = restoreThroughServer("{}");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("failed to connect to a suitable Edge location"), run.output());
    }

    @Test
    void unreachableServerIsAConnectionError() throws IOException {
        // The server URL is unreachable, so the failure is reported as a connection error for the
        // server.
        Run run = restoreFrom("--dv-server", "http://127.0.0.1:1");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Connection error - failed to connect to Develocity server: "), run.output());
    }

    @Test
    void unreachableEdgeIsASignInFailure() throws IOException {
        Run run = restoreFrom("--dv-edge", "http://127.0.0.1:1");
        assertEquals(1, run.exitCode(), run.output());
        // The summary line and the detailed cause are both expected. The cause names the Edge host
        // but not the full URL.
        assertTrue(run.output().contains("Restore failed: Connection error - failed to sign in to Edge (CLI version"), run.output());
        assertTrue(run.output().contains("Connection error - failed to sign in to Edge at 127.0.0.1: "), run.output());
    }

    /**
     * Restores through a loopback server answering the preferred Edge location with the given
     * JSON, "%s" standing for its own URL, and the check-in with a token no verifier trusts.
     */
    private Run restoreThroughServer(String preferredEdge) throws IOException {
        // Port 0 lets the system pick a free port. Binding to the loopback address keeps the
        // server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path. Check-in requests get the token, and any other request
        // gets the preferred-Edge JSON.
        server.createContext("/", exchange -> {
            // The URL is built inside the handler because the port is known only after the server
            // has been bound.
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            byte[] body = (exchange.getRequestURI().getPath().contains("/check-in") ? "{\"token\": \"a.b.c\"}" : preferredEdge.formatted(url))
                .getBytes(StandardCharsets.UTF_8);
            // Every response carries an X-Edge header with the same triple as
            // EdgeVersionDefaults.MINIMUM_VERSION.
            exchange.getResponseHeaders().add("X-Edge", "1.0.0");
            // Passing the body length fixes the Content-Length. This call must come before the
            // body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return restoreFrom("--dv-server", "http://127.0.0.1:" + server.getAddress().getPort());
        } finally {
            // Stopping in finally frees the port even when the run throws. A delay of 0 stops the
            // server at once.
            server.stop(0);
        }
    }

    /**
     * Restores with the access key for 127.0.0.1 in keys.properties.
     */
    private Run restoreFrom(String serverOption, String url) throws IOException {
        // The key file lives in home/.develocity under the temporary home and maps the loopback
        // host to an access key. It is written before each remote run.
        Files.writeString(Files.createDirectories(tmp.resolve("home/.develocity")).resolve("keys.properties"), "127.0.0.1=secret\n");
        // No local cache directory is passed, so the command must reach the given server or Edge
        // over HTTP.
        return run("restore", serverOption, url, "--npm-home", tmp.resolve("npm").toString(), "--image-name", "myimage");
    }

    @Test
    void explicitNpmHomeWinsOverTheAutodetectedOne() throws IOException {
        writeManifest(2);
        // An npm home exists in the temporary home. The explicit --npm-home must be used instead,
        // and nothing may appear below the detected one.
        Path detected = Files.createDirectories(tmp.resolve("home/.npm"));
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(Files.exists(tmp.resolve("npm/_cacache/content-v2/sha512/ab/file1")));
        assertFalse(Files.exists(detected.resolve("_cacache")));
    }

    @Test
    void unsupportedImageVersionEndsTheRestoreWithAFailure() throws IOException {
        // A manifest of version 3 is not restored. The run still ends with exit code 0, counts one
        // failed image and writes nothing to the npm home.
        writeManifest(3);
        Run run = restore();
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Restore failure"), run.output());
        assertTrue(run.output().contains("1 image failed to be restored"), run.output());
        assertFalse(Files.exists(tmp.resolve("npm/_cacache")));
    }

    @Test
    void dockerImageWithMissingBlobsIsCountedAsSkipped() throws IOException, InterruptedException {
        // The image lists two digests, its own and one blob, neither with data in the cache. That
        // matches the expected "2 of its 2 blobs are missing". The digests are 64 repeated
        // characters to have the length of a SHA-256 hex digest.
        Files.writeString(tmp.resolve("cache/manifests/myimage-abc"), MANIFEST.formatted(Instant.now()).replace("\"dockerImages\": []",
            "\"dockerImages\": [{\"reference\": \"app:1\", \"mediaType\": \"application/vnd.oci.image.manifest.v1+json\", \"digest\": \"sha256:%s\", \"size\": 2, \"blobDigests\": [\"sha256:%s\"]}]"
                .formatted("a".repeat(64), "b".repeat(64))));
        Run run = restoreWithDocker("--cache-metrics-file", tmp.resolve("metrics.json").toString());
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Docker: not loading 'app:1', 2 of its 2 blobs are missing"), run.output());
        // Not loading the image counts it as skipped in the metrics file, not as failed.
        assertTrue(Files.readString(tmp.resolve("metrics.json")).contains("\"skippedImagesCount\" : 1"), run.output());
    }

    /**
     * Replaces the image with one holding only the key1 entry, created a day ago so the default
     * refresh period does not apply.
     */
    private void writeManifest(int version) throws IOException {
        String created = Instant.now().minus(Duration.ofDays(1)).toString();
        Files.writeString(tmp.resolve("cache/manifests/myimage-abc"), """
            {"version": %d, "metadata": {"inceptionDate": "%s", "creationDate": "%s", "generation": 1},
             "cacheEntries": {"NPM_CACHE": {"npm-content-v2": {"metadata": {"inceptionDate": "%s", "size": -1, "files": 1, "generation": 1},
               "entries": [{"key": "key1", "path": "_cacache/content-v2/sha512/ab"}]}}},
             "dynamicContentRoots": {}, "hash": "abc", "dockerImages": []}
            """.formatted(version, created, created, created));
    }

    /**
     * The default arguments read the local cache and restore into tmp/npm for image "myimage".
     * Extra arguments come after them and add options, such as --dry-run or refresh limits.
     */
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

    /**
     * System.out and System.err both go to one capture stream, so output assertions see messages
     * from either stream in the order they were printed. Both are put back in finally.
     */
    private static Run run(String... args) {
        PrintStream originalOut = System.out;
        PrintStream originalErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            int exitCode = ArtifactCacheCli.run(args);
            // The buffer is read only after run has returned. With autoflush on, everything
            // printed is already in it.
            return new Run(exitCode, out.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
    }

    /**
     * Writes an entry archive holding one file for each pair of name and content.
     */
    private static void writeEntry(Path archive, String... namesAndContents) throws IOException {
        // Closing the tar stream first finishes the tar and the gzip trailer. Closing the file
        // stream afterwards is then harmless.
        try (OutputStream file = Files.newOutputStream(archive);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(file))) {
            // Arguments are read in pairs, name then content. An odd count fails with
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] bytes = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                entry.setSize(bytes.length);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
        }
    }

    /**
     * Restores in a new JVM with a docker command first on the PATH, which detects Docker. It
     * does nothing and succeeds.
     */
    private Run restoreWithDocker(String... extra) throws IOException, InterruptedException {
        // A shell script that exits 0, placed first on the PATH of the child JVM. It needs
        // /bin/sh, and the assertion fails where the file cannot be made executable.
        Path docker = Files.createDirectories(tmp.resolve("bin")).resolve("docker");
        Files.writeString(docker, "#!/bin/sh\nexit 0\n");
        assertTrue(docker.toFile().setExecutable(true));
        List<String> args = new ArrayList<>(List.of("restore", "--local-cache-directory", tmp.resolve("cache").toString(),
            "--dv-edge", "http://127.0.0.1:1", "--npm-home", tmp.resolve("npm").toString(), "--image-name", "myimage"));
        args.addAll(List.of(extra));
        // The PATH value passed to the child replaces its inherited PATH, with the fake docker
        // directory put in front.
        return runInNewJvm(Map.of("PATH", tmp.resolve("bin") + File.pathSeparator + System.getenv("PATH")), args.toArray(String[]::new));
    }

    /**
     * Runs the command in a new JVM, for the variables the command reads from the process
     * environment. The host platform is fixed, so the generated image names are known.
     */
    private Run runInNewJvm(Map<String, String> environment, String... args) throws IOException, InterruptedException {
        // The child runs the same Java installation with the same class path. It gets user.home
        // set to the temporary home and os.name and os.arch forced to Linux and amd64, which give
        // the linux-x64 part of generated image names.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp.resolve("home"), "-Dos.name=Linux", "-Dos.arch=amd64",
            ArtifactCacheCli.class.getName()));
        command.addAll(List.of(args));
        // Merging the error stream into standard output gives one stream to read. The child then
        // cannot block on a full, unread error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // putAll adds to the environment inherited from the test JVM, overriding only the given
        // variables.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // All output is read before waitFor. Waiting first could deadlock once the child fills the
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /**
     * The exit code and the combined output of one command run.
     */
    private record Run(int exitCode, String output) {
    }
}
