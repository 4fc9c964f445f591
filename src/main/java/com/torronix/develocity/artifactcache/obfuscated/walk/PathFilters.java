/*
 * Turns exclusion globs into an ExclusionMatcher that excludes directories and files whose path
 * matches any of the globs.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk;

import com.torronix.develocity.artifactcache.obfuscated.content.GlobMatchers;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.ExclusionMatcher;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

final class PathFilters {

    private PathFilters() {
    }

    static ExclusionMatcher toExclusion(List<String> globs) {
        List<PathMatcher> matchers = globs.stream().map(GlobMatchers::matcher).toList();
        Predicate<Path> excluded = path -> matchers.stream().anyMatch(matcher -> matcher.matches(path));
        return new ExclusionMatcher(Optional.of(excluded), Optional.of(excluded));
    }
}
