/*
 * Reads the version of an installed npm package from node_modules/<name>/package.json below a
 * project directory, and names the host platform used to tell caches of the same tool apart.
 */
package com.torronix.develocity.artifactcache.obfuscated.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

final class NodePackages {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private NodePackages() {
    }

    static Optional<String> installedVersion(Path projectDir, String packageName) throws IOException {
        Path packageJson = projectDir.resolve("node_modules").resolve(packageName).resolve("package.json");
        if (!Files.isRegularFile(packageJson)) {
            return Optional.empty();
        }
        JsonNode version = MAPPER.readTree(packageJson.toFile()).get("version");
        return version != null && version.isTextual() && !version.asText().isEmpty()
            ? Optional.of(version.asText())
            : Optional.empty();
    }

    /** E.g. "linux-amd64". */
    static String hostPlatform() {
        return (System.getProperty("os.name", "unknown") + "-" + System.getProperty("os.arch", "unknown"))
            .toLowerCase(Locale.ROOT)
            .replace(' ', '_');
    }
}
