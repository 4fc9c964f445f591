/*
 * Directory and file exclusions of a walk. Each is an optional predicate over absolute paths;
 * an absent one excludes nothing.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk.matcher;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;

public record ExclusionMatcher(
    Optional<Predicate<Path>> directoryExclusion,
    Optional<Predicate<Path>> fileExclusion
) {

    private static final ExclusionMatcher NONE = new ExclusionMatcher(Optional.empty(), Optional.empty());

    public static ExclusionMatcher none() {
        return NONE;
    }

    /** Excludes what either this or the other matcher excludes. */
    public ExclusionMatcher with(ExclusionMatcher other) {
        return new ExclusionMatcher(
            either(directoryExclusion, other.directoryExclusion),
            either(fileExclusion, other.fileExclusion));
    }

    private static Optional<Predicate<Path>> either(Optional<Predicate<Path>> first, Optional<Predicate<Path>> second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return Optional.of(first.get().or(second.get()));
    }
}
