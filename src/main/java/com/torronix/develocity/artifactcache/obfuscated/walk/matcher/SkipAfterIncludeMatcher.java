/*
 * Matches directories that a walk reports but does not descend into.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk.matcher;

import java.nio.file.Path;
import java.util.function.Predicate;

/** @param matcher tested against absolute directory paths */
public record SkipAfterIncludeMatcher(Predicate<Path> matcher) implements Predicate<Path> {

    @Override
    public boolean test(Path absoluteDir) {
        return matcher.test(absoluteDir);
    }
}
