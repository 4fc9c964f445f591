package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/**
 * Metrics event for a specific cache type during restore operation.
 */
@Category({"Develocity", "Metrics"})
@Description("Event that tracks metrics for artifact cache or setup cache during restore.")
@Label("Restore Metrics")
@Name(RestoreMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreMetricsEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreMetrics";

    // A free-form string; nothing in this class limits it to the two values its description names.
    @Name("type")
    @Label("Type")
    @Description("The type of cache: 'artifact-cache' or 'setup-cache'.")
    public String type;

    @Name("artifactsCount")
    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Name("restoredArtifactsCount")
    @Label("Restored Count")
    @Description("The number of artifacts successfully restored from the cache.")
    public long restoredArtifactsCount;

    // Counted in bytes, the default unit of @DataAmount.
    @Name("restoredArtifactsData")
    @Label("Restored Data")
    @Description("The total number of bytes successfully restored from the cache.")
    @DataAmount
    public long restoredArtifactsData;

    @Name("notFoundArtifactsCount")
    @Label("Not Found Count")
    @Description("The number of artifacts that were not found in the cache.")
    public long notFoundArtifactsCount;

    // Skipped artifacts are counted apart from the not found and failed ones.
    @Name("skippedArtifactsCount")
    @Label("Skipped Count")
    @Description("The number of artifacts that were skipped during restore.")
    public long skippedArtifactsCount;

    @Name("failedArtifactsCount")
    @Label("Failed Count")
    @Description("The number of artifacts that failed to be restored from the cache.")
    public long failedArtifactsCount;

    // Must be written in milliseconds to match the @Timespan unit; a duration in nanoseconds would
    // read a million times too large.
    @Name("serialDuration")
    @Label("Serial Duration")
    @Description("The serial duration for processing this cache type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;
}
