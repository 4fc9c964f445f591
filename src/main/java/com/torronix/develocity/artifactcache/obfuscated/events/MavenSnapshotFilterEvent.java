/*
 * Describes how a content filter was built for one Maven snapshot version directory, as a JFR
 * event. It records the directory, the derived artifact ID, the timestamped prefix read from
 * metadata and whether that metadata was found.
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
 * Event that tracks the construction of a Maven snapshot archive content filter,
 * including metadata parsing.
 */
@Name(MavenSnapshotFilterEvent.NAME)
@Label("Maven Snapshot Archive Content Filter")
@Description("Event that tracks the construction of a Maven snapshot archive content filter, including metadata parsing.")
@Category({"Develocity", "Cache"})
@StackTrace(false)
public class MavenSnapshotFilterEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.MavenSnapshotFilter";

    // The event stores whatever string it is given, so any redaction, for instance through
    // SensitiveDataRedactor.redactPath, has to happen before assignment.
    @Nullable
    @Name("elementDirectory")
    @Label("Element Directory")
    @Description("The absolute path to the snapshot version directory being filtered.")
    public String elementDirectory;

    @Nullable
    @Name("artifactId")
    @Label("Artifact ID")
    @Description("The Maven artifact ID derived from the directory structure.")
    public String artifactId;

    @Nullable
    @Name("currentTimestampedPrefix")
    @Label("Current Timestamped Prefix")
    @Description("The resolved timestamped version prefix from metadata (e.g. lib-1.0-20250416.120000-1), or null if metadata was not found.")
    public String currentTimestampedPrefix;

    // False by default, so an event committed without a successful metadata lookup reports that no
    // metadata was found.
    @Name("metadataFound")
    @Label("Metadata Found")
    @Description("Whether a valid maven-metadata-*.xml with snapshot timestamp was found.")
    public boolean metadataFound;

}
