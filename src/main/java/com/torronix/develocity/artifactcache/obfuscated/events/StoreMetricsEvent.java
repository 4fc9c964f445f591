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
 * Metrics event for a specific cache type during store operation.
 */
@Category({"Develocity", "Metrics"})
@Description("Event that tracks metrics for artifact cache or setup cache during store.")
@Label("Store Metrics")
@Name(StoreMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class StoreMetricsEvent extends Event {

    // Referenced by @Name, so it must remain a compile-time constant, and changing the text
    // renames the event type in recordings.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreMetrics";

    @Name("type")
    @Label("Type")
    @Description("The type of cache: 'artifact-cache' or 'setup-cache'.")
    public String type;

    @Name("artifactsCount")
    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Name("storedArtifactsCount")
    @Label("Stored Count")
    @Description("The number of artifacts successfully stored in the cache.")
    public long storedArtifactsCount;

    @Name("storedArtifactsData")
    @Label("Stored Data")
    @Description("The total number of bytes successfully stored in the cache.")
    @DataAmount
    public long storedArtifactsData;

    // Counts artifacts already in the cache, kept apart from storedArtifactsCount.
    @Name("existingArtifactsCount")
    @Label("Existing Count")
    @Description("The number of artifacts that were already present in the cache.")
    public long existingArtifactsCount;

    @Name("existingArtifactsData")
    @Label("Existing Data")
    @Description("The total number of bytes that were already present in the cache.")
    @DataAmount
    public long existingArtifactsData;

    @Name("failedArtifactsCount")
    @Label("Failed Count")
    @Description("The number of artifacts that failed to be stored in the cache.")
    public long failedArtifactsCount;

    // Written in milliseconds to match the @Timespan unit; storing nanoseconds would inflate it by
    // a factor of 1,000,000.
    @Name("serialDuration")
    @Label("Serial Duration")
    @Description("The serial duration for processing this cache type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;
}
