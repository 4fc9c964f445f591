/*
 * Places only the manifest blob of one image, which lists two more blobs, in the run directory's
 * layout. It then loads the image with DockerImageLoader and checks that it is skipped, nothing is
 * loaded, and the console states how many blobs are missing.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.CliConsole;
import com.torronix.enterprise.cli.CommandContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DockerImageLoaderTest {

    @TempDir
    Path tmp;

    @Test
    void imageWithMissingBlobsIsSkippedWithoutAskingTheDaemon() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Both console streams go to one buffer, so the message can be found whichever stream
        // carries it.
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        ConsoleLogger consoleLogger = new ConsoleLogger(CliConsole.of(new CommandContext(tmp, tmp, Map.of(), new Properties(), out, out)), false);
        RunDirectory runDir = new RunDirectory(tmp.resolve("run"));
        String manifestDigest = "sha256:" + "a".repeat(64);
        Path manifestBlob = BlobLayout.blobPath(runDir.getLayoutDir(), manifestDigest);
        Files.createDirectories(manifestBlob.getParent());
        Files.writeString(manifestBlob, "{}");
        // The size 2 matches the two bytes of "{}". The two listed digests have no blob files, so
        // 2 of the 3 blobs are missing.
        FileEntry image = new FileEntry("app:1", "application/vnd.oci.image.manifest.v1+json", manifestDigest, 2,
            List.of("sha256:" + "b".repeat(64), "sha256:" + "c".repeat(64)));

        DockerImageLoader.LoadResult result = new DockerImageLoader(new DockerClient(Map.of(), consoleLogger), consoleLogger).load(runDir, List.of(image));

        assertEquals(List.of(), result.loaded());
        assertEquals(List.of("app:1"), result.skipped());
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("not loading 'app:1', 2 of its 3 blobs are missing"), output.toString(StandardCharsets.UTF_8));
    }
}
