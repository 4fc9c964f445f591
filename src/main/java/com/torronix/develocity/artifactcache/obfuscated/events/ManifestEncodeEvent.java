/*
 * Mirrors ManifestDecodeEvent for the opposite direction: one manifest's sizes before and after,
 * compression and encryption timings, and a failure flag, recorded without a stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name(ManifestEncodeEvent.NAME)
@Label("Manifest Encode")
@Description("Event that records the compression and encryption of a manifest.")
@Category({"Develocity", "Codec"})
@StackTrace(false)
public class ManifestEncodeEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.ManifestEncode";

    // Bytes, per the @DataAmount default, as for outputBytes.
    @Name("inputBytes")
    @Label("Input Size")
    @DataAmount
    public long inputBytes;

    @Name("outputBytes")
    @Label("Output Size")
    @DataAmount
    public long outputBytes;

    // Nanoseconds, per the @Timespan default, as for encryptDuration; a phase that is never
    // assigned stays 0.
    @Name("compressDuration")
    @Label("Compress Duration")
    @Timespan
    public long compressDuration;

    @Name("encryptDuration")
    @Label("Encrypt Duration")
    @Timespan
    public long encryptDuration;

    @Name("failed")
    @Label("Failed")
    public boolean failed;

}
