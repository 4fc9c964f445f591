/*
 * Resolves the cache-key discriminator of a Cypress cache: the host platform, followed by the
 * Cypress version installed in the working directory when one is found.
 */
package com.torronix.develocity.artifactcache.obfuscated.config;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Path;

public final class CypressSupport {

    private CypressSupport() {
    }

    public static String resolveVersion(Path workDir, ConsoleLogger consoleLogger) {
        String platform = NodePackages.hostPlatform();
        try {
            return NodePackages.installedVersion(workDir, "cypress")
                .map(version -> platform + "-" + version)
                .orElse(platform);
        } catch (IOException e) {
            consoleLogger.debug("Failed to read the installed Cypress version: %s", e.getMessage());
            return platform;
        }
    }
}
