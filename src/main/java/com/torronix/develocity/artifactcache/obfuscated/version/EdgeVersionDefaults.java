/*
 * Edge versions this CLI is built against.
 */
package com.torronix.develocity.artifactcache.obfuscated.version;

public final class EdgeVersionDefaults {

    /** The oldest Edge version this CLI works with. */
    public static final EdgeVersion MINIMUM_VERSION = EdgeVersion.of(1, 0, 0);

    private EdgeVersionDefaults() {
    }
}
