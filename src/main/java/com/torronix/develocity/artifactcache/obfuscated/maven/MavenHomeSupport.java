/*
 * Prepares a restored Maven home: makes sure the local repository directory exists below it, so
 * Maven finds the restored artifacts where it looks by default.
 */
package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MavenHomeSupport {

    private static final String REPOSITORY_DIR = "repository";

    private MavenHomeSupport() {
    }

    /** A failure is only logged, so the restore still succeeds. */
    public static void prepare(Path mavenM2, ConsoleLogger consoleLogger) {
        try {
            Files.createDirectories(mavenM2.resolve(REPOSITORY_DIR));
        } catch (IOException e) {
            consoleLogger.warn("Failed to prepare the Maven home %s: %s", mavenM2, e.getMessage());
        }
    }
}
