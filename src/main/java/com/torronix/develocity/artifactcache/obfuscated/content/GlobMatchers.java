/*
 * Builds glob path matchers on the default file system.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

public final class GlobMatchers {

    private GlobMatchers() {
    }

    public static PathMatcher matcher(String glob) {
        return FileSystems.getDefault().getPathMatcher("glob:" + glob);
    }
}
