/*
 * The Edge API version sent in the check-in client identity: dot-separated numbers such as "1" or
 * "2.3". Text of any other form, or none, parses to an unknown version, which has no value.
 */
package com.torronix.develocity.artifactcache.obfuscated.handshake;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.regex.Pattern;

public final class ApiVersion {

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    @Nullable
    private final String value;

    private ApiVersion(@Nullable String value) {
        this.value = value;
    }

    /** Never throws; surrounding whitespace is ignored. */
    public static ApiVersion parse(@Nullable String text) {
        if (text == null) {
            return new ApiVersion(null);
        }
        String trimmed = text.trim();
        return new ApiVersion(VERSION_PATTERN.matcher(trimmed).matches() ? trimmed : null);
    }

    /** @throws IllegalStateException when the version is unknown */
    public String value() {
        if (value == null) {
            throw new IllegalStateException("The Edge API version is unknown");
        }
        return value;
    }
}
