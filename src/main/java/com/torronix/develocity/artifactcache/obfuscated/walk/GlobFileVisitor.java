/*
 * Visits a content root's tree and, for matching directories or files the walk reaches, appends a
 * ContentWalk to the spec's walk list when the definition's optional include filter accepts the
 * match; a rejected match is counted instead. The constructor builds two matchers from one glob:
 * one for matched entries and a looser one, from expandGlob, for the directory prefixes worth
 * descending into. preVisitDirectory prunes subtrees with the skip filter and the prefix matcher,
 * visitFile registers file matches, and postVisitDirectory folds per-directory rejections into
 * excludedCount, which getExcludedCount reads after the walk. A trailing slash in the glob
 * restricts matching to directories.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk;

import static com.torronix.develocity.artifactcache.obfuscated.util.Preconditions.checkArgument;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalk;
import com.torronix.develocity.artifactcache.obfuscated.content.GlobMatchers;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.ExclusionMatcher;
import com.torronix.develocity.artifactcache.obfuscated.walk.matcher.SkipAfterIncludeMatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/// Walks a content root and registers a [ContentWalk] for every path matched by the definition's glob.
/// Subtrees that cannot contain a match are skipped.
class GlobFileVisitor implements FileVisitor<Path> {
  /// The glob pattern to match directories or files
  private final PathMatcher globMatcher;
  /// Matches every directory prefix that may still contain a match, so other subtrees can be skipped
  private final PathMatcher subtreeMatcher;
  private final ContentDefinition definition;
  /**
   * Matches are appended to the list that contentWalks() returned.
   */
  private final List<ContentWalk> contentWalks;
  private final ContentRoot contentRoot;
  private final Optional<SkipAfterIncludeMatcher> skipFilter;

  private final ExclusionMatcher exclusion;
  private final boolean directoryOnly;
  /**
   * Counts matches the include filter rejected; with usesParentDirectory, visitFile and
   * postVisitDirectory collapse it to per-directory counts.
   */
  private int excludedCount = 0;

  GlobFileVisitor(ContentDefinition definition,
                  ArtifactSpec artifactSpec,
                  ContentRoot contentRoot,
                  ExclusionMatcher exclusion) {
    this.definition = definition;
    this.contentRoot = contentRoot;
    this.contentWalks = artifactSpec.contentWalks();

    var glob = definition.glob();
    // A trailing slash marks a directory-only glob, and it is dropped for the entry matcher
    // because relativized paths carry no trailing slash.
    directoryOnly = glob.endsWith("/");
    globMatcher = GlobMatchers.matcher(
            directoryOnly
                    ? glob.substring(0, glob.length() - 1)
                    : glob);

    subtreeMatcher = GlobMatchers.matcher(expandGlob(glob));
    this.skipFilter = definition.skipFilter();
    // exclusion configuration is optionally set
    this.exclusion = definition.exclusions()
            .map(PathFilters::toExclusion)
            .map(exclusion::with)
            // otherwise take exclusion from context
            .orElse(exclusion);
  }

  /// Expands a glob into the directory prefixes it can match, up to the first `**` segment,
  /// so that a directory outside of all of them can be skipped.
  static String expandGlob(String glob) {
    var endDirectorySelector = glob.endsWith("/");
    String trimmed;
    if (endDirectorySelector) {
      trimmed = glob.substring(0, glob.length() - 1);
    } else {
      trimmed = stripLastSegment(glob);
    }
    checkArgument(!trimmed.contains("{"), () -> "Glob patterns with curly braces are not supported, as they prevent subtree skipping: %s".formatted(trimmed));
    String[] segments = trimmed.split("/");
    var expanded = new ArrayList<String>();
    expanded.add(segments[0]);

    if (segments.length == 1) {
      return expanded.getFirst();
    }

    var prefix = segments[0];
    // Each prefix joins all earlier segments, and segments after the first ** are not added.
    for (int i = 1; i < segments.length; i++) {
      var segment = segments[i];
      prefix = prefix + "/" + segment;
      expanded.add(prefix);
      if (segment.equals("**")) {
        break;
      }
    }

    return expanded.stream().collect(Collectors.joining(",", "{", "}"));
  }

  private static String stripLastSegment(String glob) {
    // A glob with no slash is returned whole, so subtreeMatcher gets the full pattern.
    var segmentIndex = glob.lastIndexOf('/');
    if (segmentIndex == -1) {
      return glob;
    }
    // keep the last segment when it's a wildcard
    if (glob.endsWith("**")) {
      return glob;
    }
    return glob.substring(0, segmentIndex);
  }


  private boolean addContentWalk(Path path, Path relativePath) {

    // With usesParentDirectory a matched file registers its containing directory instead of
    // itself, while the include filter still sees the file's own paths.
    var target = definition.usesParentDirectory()
            ? relativePath.getParent()
            : relativePath;
    // Without an include filter every match is registered.
    var included = definition.includeFilter()
            .map(f -> f.accept(definition.elementType(), path, relativePath))
            .orElse(true);
    if (included) {
      var absoluteTarget = contentRoot.getPath().resolve(target);
      // The entry filter is built from the absolute path of the registered target, not of the
      // matched entry.
      Predicate<Path> entryFilter = definition.filterFactory().createFilter(absoluteTarget);
      contentWalks.add(new ContentWalk(
              contentRoot,
              definition.elementType(),
              target,
              exclusion,
              definition.mode(),
              entryFilter,
              definition.skipSubtreeAfterInclude(),
              Optional.empty(),
              Optional.empty()
      ));
    } else {
      excludedCount++;
    }

    return included;
  }

  /// The count on entry to each directory being visited, innermost first.
  private final Deque<Integer> subtreeExcludedCounts = new ArrayDeque<>();

  @Override
  public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
    // The skip filter sees the absolute visited path and, on a match, prunes the whole subtree,
    // the root included.
    if (skipFilter.map(it -> it.test(path)).orElse(false)) {
      return FileVisitResult.SKIP_SUBTREE;
    }
    Path relative = contentRoot.getPath().relativize(path);
    if (directoryOnly && globMatcher.matches(relative)) {
      // A registered directory is not descended because its walk covers the subtree; a rejected
      // one falls through to the prefix check.
      if (addContentWalk(path, relative)) {
        return FileVisitResult.SKIP_SUBTREE;
      }
    }


    // The root relativizes to an empty path, which the prefix glob need not match, so it is
    // exempted to let the walk start.
    if (!subtreeMatcher.matches(relative) && !relative.toString().isEmpty()) {
      return FileVisitResult.SKIP_SUBTREE;
    }
    // Records the count on entry so that visitFile and postVisitDirectory can tell which
    // rejections belong to this directory.
    subtreeExcludedCounts.push(excludedCount);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
    // directory only glob cannot match files
    if (directoryOnly) {
      return FileVisitResult.CONTINUE;
    }

    Path relative = contentRoot.getPath().relativize(path);
    if (globMatcher.matches(relative)) {
      if (addContentWalk(path, relative)) {
        // the parent directory was registered, so the remaining entries need no further check
        if (definition.usesParentDirectory()) {
          // Drops rejections already counted for earlier files in this directory, since the
          // directory was registered after all.
          excludedCount = subtreeExcludedCounts.peek();
          return FileVisitResult.SKIP_SIBLINGS;
        }
      }
    }

    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc) {
    // Any entry that cannot be visited aborts the whole walk with an unchecked exception instead
    // of being skipped.
    throw new UncheckedIOException("Failed to visit " + file, exc);
  }

  @Override
  public FileVisitResult postVisitDirectory(Path path, @Nullable IOException exc) {
    int subtreeExcludedCount = subtreeExcludedCounts.pop();
    if (definition.usesParentDirectory()) {
      // Example: two rejected files in a directory entered at count 0 leave 2, which becomes 1, so
      // the directory counts once; the parent's baseline moves by what this directory added.
      if (subtreeExcludedCount != excludedCount) {
        excludedCount = subtreeExcludedCount + 1;
      }
      if (!subtreeExcludedCounts.isEmpty()) {
        subtreeExcludedCounts.push(subtreeExcludedCounts.pop() + excludedCount - subtreeExcludedCount);
      }
    }
    return FileVisitResult.CONTINUE;
  }

  int getExcludedCount() {
    return excludedCount;
  }
}
