/*
 * Describes the host operating system and CPU architecture using a Properties object, falling back
 * to the JVM's own system properties when a value is missing or blank. OS names are lowercased and
 * folded into "windows", "osx" or "linux" when recognized; otherwise the lowercased name is kept.
 * Architectures are lowercased at detection, and common aliases are normalized on request. A
 * missing value becomes "unknown", and a platform with either part unknown is reported as not
 * known.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Locale;
import java.util.Properties;

record HostPlatform(
        String osName,
        String osArch
) {

    private static final String WINDOWS = "windows";
    private static final String OSX = "osx";
    private static final String UNKNOWN = "unknown";

    static HostPlatform fromProperties(Properties properties) {
        return new HostPlatform(detectOsName(properties), detectOsArch(properties));
    }

    boolean isWindows() {
        return WINDOWS.equals(getOsName());
    }

    boolean isOsx() {
        return OSX.equals(getOsName());
    }

    String getNormalizedArch() {
        // The value was already lowercased at detection, so "AMD64" arrives as "amd64" and maps to
        // "x64"; an unlisted value such as "ppc64le" passes through unchanged.
        return switch (getOsArch()) {
            case "amd64", "x86_64" -> "x64";
            case "arm64", "aarch64" -> "arm64";
            default -> getOsArch();
        };
    }

    boolean isKnownPlatform() {
        return !UNKNOWN.equals(getOsName())
                && !UNKNOWN.equals(getNormalizedArch());
    }

    private static String detectOsName(Properties properties) {
        var rawOsName = readSystemProperty(properties, "os.name");
        if (rawOsName == null) {
            return UNKNOWN;
        }
        var normalizedName = rawOsName.toLowerCase(Locale.ROOT);
        // The checks run in order, so a name containing both "windows" and "darwin" counts as
        // Windows. "Mac OS X" lowercases to "mac os x" and becomes "osx".
        if (normalizedName.contains(WINDOWS)) {
            return WINDOWS;
        }
        if (normalizedName.contains("mac os x") || normalizedName.contains("darwin") || normalizedName.contains(OSX)) {
            return OSX;
        }
        if (normalizedName.contains("linux")) {
            return "linux";
        }
        return normalizedName;
    }

    private static String detectOsArch(Properties properties) {
        var rawOsArch = readSystemProperty(properties, "os.arch");
        return rawOsArch == null ? UNKNOWN : rawOsArch.toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String readSystemProperty(Properties properties, String name) {
        var value = properties.getProperty(name);
        if (value == null || value.isBlank()) {
            // The JVM fallback may also be null, and the callers then substitute "unknown"; a
            // blank fallback value is returned unchanged.
            value = System.getProperty(name);
        }
        return value;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsArch() {
        return osArch;
    }

}
