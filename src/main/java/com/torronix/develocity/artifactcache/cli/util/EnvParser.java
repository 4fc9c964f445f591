/*
 * Parses tuning values from an environment map, falling back to a derived default.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.Map;

public final class EnvParser {

    private EnvParser() {
    }

    /**
     * Reads an integer from the given env map. Missing, non-numeric and non-positive values
     * fall back to {@code derived}.
     *
     * @param env the env map to read from
     * @param key the env var name
     * @param derived returned when the value does not parse to a positive integer
     */
    public static int parsePositiveInt(Map<String, String> env, String key, int derived) {
        try {
            // Absent keys read as "", which fails parsing; e.g. " 8 " trims to 8, while "0" or
            // "-3" parse but return derived.
            int value = Integer.parseInt(env.getOrDefault(key, "").trim());
            return value > 0 ? value : derived;
        } catch (NumberFormatException e) {
            return derived;
        }
    }

}
