/*
 * A version number read from the Edge's X-Edge header: major, minor and micro parts, compared in
 * that order. Text that does not start with "major.minor" parses to an unknown version, whose parts
 * are all zero. Anything after the numeric parts, such as "-rc-1", is ignored.
 */
package com.torronix.develocity.artifactcache.obfuscated.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EdgeVersion {

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*", Pattern.DOTALL);

    private static final EdgeVersion UNKNOWN = new EdgeVersion(0, 0, 0, true);

    private final int major;
    private final int minor;
    private final int micro;
    private final boolean unknown;

    private EdgeVersion(int major, int minor, int micro, boolean unknown) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.unknown = unknown;
    }

    public static EdgeVersion of(int major, int minor, int micro) {
        return new EdgeVersion(major, minor, micro, false);
    }

    /** For example "2.1" gives 2.1.0 and "2.1.3-rc-1" gives 2.1.3; "unknown" gives the unknown version. */
    public static EdgeVersion parse(String text) {
        Matcher matcher = VERSION_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return UNKNOWN;
        }
        try {
            return of(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
        } catch (NumberFormatException e) {
            // A part too large for an int is not a version this CLI can compare.
            return UNKNOWN;
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public boolean isUnknown() {
        return unknown;
    }

    /** Compares major, then minor, then micro; for example 1.10.0 is at least 1.9.5. */
    public boolean isAtLeast(EdgeVersion other) {
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return micro >= other.micro;
    }
}
