/*
 * Records one batch computation of cache keys as a JFR event. Its duration comes from the
 * inherited Event timing, and its only field holds how many keys the batch produced.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Label("Cache Batch Cache Key Calculation")
@Description("Event that tracks the batch calculation of cache keys.")
@Name(BatchKeyCalculationEvent.EVENT_NAME)
@StackTrace(false)
public class BatchKeyCalculationEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.BatchCacheKeyCalculation";

    // Starts at 0, so a batch committed before the count is set reports no keys.
    @Label("Number of Keys Calculated")
    @Description("The number of cache keys that were calculated in this batch operation.")
    @Name("numberOfKeysCalculated")
    public long numberOfKeysCalculated = 0;
}
