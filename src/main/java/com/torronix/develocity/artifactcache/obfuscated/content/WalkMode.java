/*
 * How a content walk treats the contents of the files it selects: excluded from the content,
 * immutable, or mutable as decided per file by a matcher.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.Path;
import java.util.function.Predicate;

public sealed interface WalkMode {

    WalkMode EXCLUDED = new ExcludedMode();
    WalkMode IMMUTABLE = new ImmutableMode();
    /** Every file is mutable. */
    WalkMode MUTABLE = new MutableMode(path -> true);

    record ExcludedMode() implements WalkMode {
    }

    record ImmutableMode() implements WalkMode {
    }

    /** @param mutableFileMatcher tells which absolute file paths have mutable contents */
    record MutableMode(Predicate<Path> mutableFileMatcher) implements WalkMode {
    }
}
