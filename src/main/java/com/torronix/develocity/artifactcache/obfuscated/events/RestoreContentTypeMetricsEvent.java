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
 * Metrics for a specific content type during restore operation.
 */
@Category({"Develocity", "Metrics"})
@Description("Event that tracks metrics for a specific content type during restore.")
@Label("Restore Content Type Metrics")
@Name(RestoreContentTypeMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreContentTypeMetricsEvent extends Event {

    // Referenced by the class's @Name, so it must stay a compile-time constant, and changing it
    // renames the recorded event type.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreContentTypeMetrics";

    @Name("contentType")
    @Label("Content Type")
    @Description("The content type name.")
    public String contentType;

    @Name("artifactsCount")
    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Name("restoredArtifactsCount")
    @Label("Restored Count")
    @Description("The number of artifacts successfully restored from the cache.")
    public long restoredArtifactsCount;

    @Name("restoredArtifactsData")
    @Label("Restored Data")
    @Description("The total number of bytes successfully restored from the cache.")
    @DataAmount
    public long restoredArtifactsData;

    @Name("notFoundArtifactsCount")
    @Label("Not Found Count")
    @Description("The number of artifacts that were not found in the cache.")
    public long notFoundArtifactsCount;

    @Name("skippedArtifactsCount")
    @Label("Skipped Count")
    @Description("The number of artifacts that were skipped during restore.")
    public long skippedArtifactsCount;

    @Name("failedArtifactsCount")
    @Label("Failed Count")
    @Description("The number of artifacts that failed to be restored from the cache.")
    public long failedArtifactsCount;

    // @Timespan(MILLISECONDS) tells readers the raw long is in milliseconds, so a value measured
    // with System.nanoTime must be converted first or it will read a million times too long.
    @Name("serialDuration")
    @Label("Serial Duration")
    @Description("The serial duration for processing this content type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;
}
