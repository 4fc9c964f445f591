/*
 * Describes which content below a root a glob walk selects: the glob, the element type given to
 * the matches, optional exclusions, skip and include filters, and how each match becomes a
 * ContentWalk. A trailing slash in the glob selects directories only.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk;

import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.WalkMode;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.SkipAfterIncludeMatcher;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * @param glob                The glob matched against paths relative to the content root
 * @param elementType         The element type of matched content
 * @param usesParentDirectory Whether a matched file registers its directory instead of itself
 * @param skipFilter          Directories whose subtree is not visited at all
 * @param exclusions          Exclusion globs of the registered walks; empty = those of the context
 * @param includeFilter       Decides whether a match is registered; empty = every match
 * @param filterFactory       Creates the file filter of a registered walk
 * @param mode                How the registered walks treat file contents
 * @param skipSubtreeAfterInclude Directories the registered walks report but do not enter
 */
record ContentDefinition(
    String glob,
    ElementType elementType,
    boolean usesParentDirectory,
    Optional<SkipAfterIncludeMatcher> skipFilter,
    Optional<List<String>> exclusions,
    Optional<IncludeFilter> includeFilter,
    FilterFactory filterFactory,
    WalkMode mode,
    Optional<SkipAfterIncludeMatcher> skipSubtreeAfterInclude
) {

    @FunctionalInterface
    interface IncludeFilter {
        boolean accept(ElementType elementType, Path absolutePath, Path relativePath);
    }

    @FunctionalInterface
    interface FilterFactory {
        Predicate<Path> createFilter(Path absoluteTarget);
    }
}
