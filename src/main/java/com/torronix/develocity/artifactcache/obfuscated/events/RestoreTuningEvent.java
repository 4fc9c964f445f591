package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * The tuning a restore paces itself with and the limits that tuning derives:
 * how many entries may restore at once, how long transfers are budgeted
 * for, and where the small/large-entry boundary falls.
 */
@Category({"Develocity", "CLI"})
@Description("Captures how a restore paces its entries: the tuning values and the limits derived from them.")
@Label("Restore Tuning")
@Name(RestoreTuningEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreTuningEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreTuning";

    @Name("minDefaultConcurrency")
    @Label("Min Default Concurrency")
    @Description("At default settings, at least this many entries restore at once.")
    public int minDefaultConcurrency;

    // Entries at or above this many bytes count as large, so the boundary is inclusive as its
    // description states it.
    @Name("largeEntryBytes")
    @Label("Large Entry Threshold")
    @Description("Entries of at least this size restore in the large lane.")
    @DataAmount
    public long largeEntryBytes;

    @Name("largeEntrySharePercent")
    @Label("Large Entry Share Percent")
    @Description("The percentage of the operation concurrency that large entries take while small ones wait.")
    public int largeEntrySharePercent;

    // Following its description, an entry of 50,000,000 bytes at a rate of 1,000,000 bytes per
    // second has its operation timeout extended by 50 seconds.
    @Name("minBytesPerSecond")
    @Label("Min Transfer Rate")
    @Description("An entry's operation timeout is extended by the time its size takes at this rate.")
    @DataAmount(DataAmount.BYTES)
    public long minBytesPerSecond;

    @Name("restoreConcurrency")
    @Label("Restore Concurrency")
    @Description("The maximum number of entries that restore at once, in both lanes together.")
    public int restoreConcurrency;

    @Name("largeEntryShare")
    @Label("Large Entry Share")
    @Description("The maximum number of large entries that restore at once while small ones wait.")
    public int largeEntryShare;

    @Name("largeEntryMax")
    @Label("Large Entry Max")
    @Description("The maximum number of large entries that restore at once when no small entry waits.")
    public int largeEntryMax;
}
