/*
 * Records one content archive decompression as a JFR Codec event. It mirrors the compression
 * event: byte counts, the file count, an optional relative path and a failure flag. Its
 * operationId has no initializer, so it links to the download of its archive only if the caller
 * copies in that download's operationId.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Codec"})
@Label("Archive Decompression")
@Description("Event that records the decompression of a content archive.")
@Name(DecompressionEvent.EVENT_NAME)
@StackTrace(false)
public class DecompressionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Decompression";

    // A ratio of uncompressedBytes to this value, such as 1000 / 250 = 4, needs a guard for 0,
    // which is the value left when the field is never set.
    @Label("Compressed Size")
    @DataAmount
    @Name("compressedBytes")
    public long compressedBytes;

    @Label("Uncompressed Size")
    @DataAmount
    @Name("uncompressedBytes")
    public long uncompressedBytes;

    @Label("Number of Files")
    @Name("fileCount")
    public int fileCount;

    @Nullable
    @Label("Relative Path")
    @Name("relativePath")
    public String relativePath;

    @Label("Failed")
    @Name("failed")
    public boolean failed;

    // Stays 0 until assigned, so 0 means the decompression is linked to no download.
    @Label("Operation ID")
    @Description("Relates this decompression to the download of its archive.")
    @OperationId
    @Name("operationId")
    public long operationId;

}
