/*
 * The build-logic registry marker: an empty file below the Gradle user home that tells Gradle
 * builds to use the build-logic registry.
 */
package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BuildLogicRegistry {

    static final String MARKER_PATH = ".develocity/artifact-cache/.enable-build-logic-registry";

    private BuildLogicRegistry() {
    }

    /** Creates the marker if it is missing and returns its path. */
    public static Path createMarker(Path gradleUserHome) throws IOException {
        Path marker = gradleUserHome.resolve(MARKER_PATH);
        Files.createDirectories(marker.getParent());
        if (!Files.exists(marker)) {
            Files.createFile(marker);
        }
        return marker;
    }
}
