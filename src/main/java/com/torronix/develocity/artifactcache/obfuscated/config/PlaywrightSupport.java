/*
 * Resolves the cache-key discriminator of a Playwright browser registry: the host platform,
 * followed by the Playwright version installed in the working directory, or else in the home
 * directory, when one is found.
 */
package com.torronix.develocity.artifactcache.obfuscated.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public final class PlaywrightSupport {

    private static final String PLAYWRIGHT_CORE = "playwright-core";

    private PlaywrightSupport() {
    }

    public static String resolveVersion(Path workDir, Path homeDir) {
        String platform = NodePackages.hostPlatform();
        return installedVersion(workDir)
            .or(() -> installedVersion(homeDir))
            .map(version -> platform + "-" + version)
            .orElse(platform);
    }

    private static Optional<String> installedVersion(Path dir) {
        try {
            return NodePackages.installedVersion(dir, PLAYWRIGHT_CORE);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
