/*
 * Reads build metadata bundled as classpath resources: a version string from the first line of a
 * text resource, and a build stamp parsed from a JSON resource into a record. Both methods return
 * an empty Optional instead of throwing when the resource is absent or unreadable, and both find
 * resources through the same class-loader lookup.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepName;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class VersionLoader {

    public static Optional<String> loadVersion() {
        try {
            URL versionFile = getClassLoader().getResource("version.txt");
            if (versionFile == null) {
                return Optional.empty();
            }
            try (BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(versionFile.openStream(), StandardCharsets.UTF_8))) {
                // Only the first line counts; an empty resource makes readLine return null, which
                // becomes an empty Optional.
                String version = bufferedReader.readLine();
                return Optional.ofNullable(version);
            }
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public static Optional<BuildStamp> loadBuildStamp() {
        try {
            InputStream buildStampFile = getClassLoader().getResourceAsStream("buildStamp.json");
            if (buildStampFile == null) {
                return Optional.empty();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps JSON properties onto the record components by name; a parse error is an
            // IOException and so also yields empty.
            return Optional.of(objectMapper.readValue(buildStampFile, BuildStamp.class));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static ClassLoader getClassLoader() {
        ClassLoader cl = VersionLoader.class.getClassLoader();

        // A null loader stands for the bootstrap loader, which cannot serve these resources, so
        // the system loader is used instead.
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        return cl;
    }

    @KeepName
    @KeepMethodNames
    @KeepNonTransientFieldNames
    public record BuildStamp(
            @Nullable String buildNumber,
            @Nullable String buildId,
            @Nullable String timestamp,
            @Nullable String versionTimestamp,
            @Nullable String commitId
    ) {
    }

}
