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
 * Metrics for a specific content type during store operation.
 */
@Category({"Develocity", "Metrics"})
@Description("Event that tracks metrics for a specific content type during store.")
@Label("Store Content Type Metrics")
@Name(StoreContentTypeMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class StoreContentTypeMetricsEvent extends Event {

    // Used in @Name, so it must stay a compile-time constant.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreContentTypeMetrics";

    @Name("contentType")
    @Label("Content Type")
    @Description("The content type name.")
    public String contentType;

    @Name("artifactsCount")
    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Name("storedArtifactsCount")
    @Label("Stored Count")
    @Description("The number of artifacts successfully stored in the cache.")
    public long storedArtifactsCount;

    // @DataAmount defaults to bytes, so this field and existingArtifactsData must hold byte totals
    // rather than artifact counts.
    @Name("storedArtifactsData")
    @Label("Stored Data")
    @Description("The total number of bytes successfully stored in the cache.")
    @DataAmount
    public long storedArtifactsData;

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

    // The long is read as milliseconds because of @Timespan, so an elapsed nanoTime difference
    // must be divided by 1,000,000 before it is stored.
    @Name("serialDuration")
    @Label("Serial Duration")
    @Description("The serial duration for processing this content type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;
}
