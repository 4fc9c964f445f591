/*
 * Turns file-system paths into the forward-slash strings used in content paths, archive entry
 * names and cache keys, so the same path gives the same string on every platform.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.nio.file.Path;

public final class PathNames {

    private PathNames() {
    }

    /** Joins the path's name elements with forward slashes, whatever the platform separator. */
    public static String toSlashSeparatedString(Path path) {
        return normalize(path.toString());
    }

    /** Replaces backslashes with forward slashes. */
    public static String normalize(String path) {
        return path.replace('\\', '/');
    }

    public static String normalize(Path path) {
        return toSlashSeparatedString(path);
    }

    /** The content-path form of an absolute or relative path. */
    public static String toContentPath(Path path) {
        return toSlashSeparatedString(path.normalize());
    }

    /** The archive entry name of a relative path. */
    public static String toEntryName(Path relativePath) {
        return toSlashSeparatedString(relativePath);
    }
}
