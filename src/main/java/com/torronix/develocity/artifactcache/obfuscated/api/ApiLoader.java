/*
 * Reads the Edge API version this CLI was built against from the first line of the bundled
 * "api-version.txt" classpath resource. An absent, empty or unreadable resource gives null.
 */
package com.torronix.develocity.artifactcache.obfuscated.api;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ApiLoader {

    private ApiLoader() {
    }

    public static final class Versions {

        private static final String API_VERSION_RESOURCE = "api-version.txt";

        private Versions() {
        }

        @Nullable
        public static String apiVersion() {
            InputStream resource = ApiLoader.class.getClassLoader().getResourceAsStream(API_VERSION_RESOURCE);
            if (resource == null) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
                // Only the first line counts, as for the CLI version.
                return reader.readLine();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
