/*
 * Times the decryption and decompression of one manifest as a JFR event, along with input and
 * output sizes and whether the decode failed. No stack trace is captured.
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

/**
 * Event that records the decryption and decompression of a manifest.
 */
@Name(ManifestDecodeEvent.NAME)
@Label("Manifest Decode")
@Description("Event that records the decryption and decompression of a manifest.")
@Category({"Develocity", "Codec"})
@StackTrace(false)
public class ManifestDecodeEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.ManifestDecode";

    // Sizes are bytes (the @DataAmount default) and durations are nanoseconds (the @Timespan
    // default).
    @Name("inputBytes")
    @Label("Input Size")
    @DataAmount
    public long inputBytes;

    @Name("outputBytes")
    @Label("Output Size")
    @DataAmount
    public long outputBytes;

    @Name("decryptDuration")
    @Label("Decrypt Duration")
    @Timespan
    public long decryptDuration;

    @Name("decompressDuration")
    @Label("Decompress Duration")
    @Timespan
    public long decompressDuration;

    // Defaults to false, so a decode is marked failed only by an explicit assignment.
    @Name("failed")
    @Label("Failed")
    public boolean failed;

}
