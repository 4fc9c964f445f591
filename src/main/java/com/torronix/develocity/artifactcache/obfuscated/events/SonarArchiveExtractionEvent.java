package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Per-element event for the SonarQube post-processing archive extraction
 * step (tar.gz / zip analyzers extracted into marker directories after restore).
 */
@Category({"Develocity", "Cache"})
@Description("Event that tracks the post-processing re-extraction of SonarQube analyzer archives (tar.gz, zip) after a cache restore.")
@Label("Sonar Archive Extraction")
@Name(SonarArchiveExtractionEvent.EVENT_NAME)
@StackTrace(false)
public class SonarArchiveExtractionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.SonarArchiveExtraction";

    // Nullable, so an event committed before the directory is known records null here.
    @Nullable
    @Name("elementDirectory")
    @Label("Element Directory")
    @Description("The absolute path to the restored sonar cache element directory.")
    public String elementDirectory;

    @Name("archivesExtracted")
    @Label("Archives Extracted")
    @Description("The number of archives extracted into their marker directories.")
    public int archivesExtracted;

    // Not marked @DataAmount, so recording readers show it as a plain number rather than as bytes.
    @Name("bytesWritten")
    @Label("Bytes Written")
    @Description("The total number of bytes written across all extracted archives.")
    public long bytesWritten;

    @Name("failed")
    @Label("Failed")
    @Description("Whether extraction failed for one or more archives in this element.")
    public boolean failed;
}
