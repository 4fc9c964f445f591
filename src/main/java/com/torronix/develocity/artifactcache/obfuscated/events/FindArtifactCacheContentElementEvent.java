/*
 * Describes one search for content elements under a content root as a JFR event. It records the
 * element type and glob used, whether the content is mutable and whether the parent directory is
 * matched, plus counts of elements found and rejected. No stack trace is recorded.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Event that tracks the search for artifact content elements in an image directory.
 */
@Name(FindArtifactCacheContentElementEvent.NAME)
@Label("Find Artifact Cache Content Element")
@Description("Event that tracks the search for artifact content elements in an image directory.")
@Category({"Develocity", "Locator"})
@StackTrace(false)
public class FindArtifactCacheContentElementEvent extends Event {
    // Equal to the class-level @Name, so the two strings must change together.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContentElement";

    @Nullable
    @Name("contentRoot")
    @Label("Content Root")
    public String contentRoot;

    @Nullable
    @Name("elementType")
    @Label("Element Type")
    public String elementType;

    @Nullable
    @Name("globPattern")
    @Label("Glob Pattern")
    public String globPattern;

    @Name("hasMutableContent")
    @Label("Mutable Content")
    public boolean hasMutableContent;

    @Name("matchParentDirectory")
    @Label("Match Parent Directory")
    public boolean matchParentDirectory;

    // Left at 0 unless the caller assigns it, so a committed event whose count was never set reads
    // as zero elements found.
    @Name("foundElements")
    @Label("Found Elements")
    public int foundElements;

    @Name("rejectedElements")
    @Label("Rejected Elements")
    @Description("The number of content elements that were rejected by acceptance filters.")
    public int rejectedElements;

}
