/*
 * Pulls names out of cache paths: a version-like directory under caches, notifications or a
 * wrapper distribution, and the entry directly below a leading caches directory.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.PathNames;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachePaths {

    private static final String CACHES_DIR = "caches";
    /**
     * Unanchored, and the version must start with a digit: "caches/modules-2" does not match,
     * while "x/caches/8.5/y" captures "8.5" in group 1 and "wrapper/dists/gradle-8.5-all" captures
     * "8.5" in group 2.
     */
    private static final Pattern CACHE_DIR_PATTERN = Pattern.compile(
            "(?:" +
                    "(?:" +
                    "caches|notifications" +// matches caches or notifications followed by /
                    ")" +
                    "/(\\d+[^/]*+)" + // captures the version dir name
                    "|" +
                    "wrapper/dists/" +
                    "gradle-(\\d+[^/]*?)-(?:bin|all)" + // matches wrapper/dists/gradle-X-bin or gradle-X-all
                    ")" +
                    "(?:/|$)" // matches / or end of path
    );

    @Nullable
    public static String extractDirName(Path path) {
        String pathStr = PathNames.toSlashSeparatedString(path);
        Matcher matcher = CACHE_DIR_PATTERN.matcher(pathStr);

        if (matcher.find()) {
            // Only one alternative matches, so the first non-null group is the name.
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String group = matcher.group(i);
                if (group != null) {
                    return group;
                }
            }
        }
        return null;
    }

    @Nullable
    public static String extractCacheName(Path path) {
        // E.g. "caches/modules-2/files" gives "modules-2"; a one-element path or one not starting
        // with caches gives null.
        if (path.getNameCount() < 2) {
            return null;
        }
        if (CACHES_DIR.equals(path.getName(0).toString())) {
            return path.getName(1).toString();
        }
        return null;
    }

}
