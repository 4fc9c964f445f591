/*
 * Checks the top-level options of the CLI: runAndCapture calls ArtifactCacheCli.run with
 * System.out swapped for an in-memory stream, requires exit code 0 and returns the printed text,
 * which each test searches for expected lines.
 */
package com.torronix.develocity.artifactcache.cli;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtifactCacheCliTest {

    private String runAndCapture(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer when run returns; only
        // System.out is captured, so text written to System.err is not seen here.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, ArtifactCacheCli.run(args));
        } finally {
            // Restoring System.out in finally means a failing exit-code assertion cannot leave
            // later tests printing into this buffer.
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void printsVersionFromBuildResources() {
        String output = runAndCapture("--version");
        // Only the start is checked, so text after the version does not fail the test.
        assertTrue(output.startsWith("1.0.0"), output);
    }

    @Test
    void printsRestoreHelpWithItsOptions() {
        String output = runAndCapture("restore", "--help");
        assertTrue(output.contains("Usage: develocity-artifact-cache-cli restore"), output);
        assertTrue(output.contains("--dv-edge=<url>"), output);
        assertTrue(output.contains("--image-name=<name>"), output);
    }
}
