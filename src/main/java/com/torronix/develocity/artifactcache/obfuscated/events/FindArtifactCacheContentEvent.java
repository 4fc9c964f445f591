/*
 * Counts what one search for Artifact Cache content of a given type turned up, as a JFR event
 * without a stack trace.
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
 * Event that tracks the search for Artifact Cache content.
 */
@Name(FindArtifactCacheContentEvent.NAME)
@Label("Find Artifact Cache Content")
@Description("Event that tracks the search for Artifact Cache content.")
@Category({"Develocity", "Locator"})
@StackTrace(false)
public class FindArtifactCacheContentEvent extends Event {
    // Must match the @Name string on the class.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContent";

    @Nullable
    @Name("type")
    @Label("Type")
    public String type;

    // Defaults to 0, so an event committed before this is set reports no elements found.
    @Name("foundElements")
    @Label("Found Elements")
    public int foundElements;

}
