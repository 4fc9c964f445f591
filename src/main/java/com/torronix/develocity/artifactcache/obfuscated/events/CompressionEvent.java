/*
 * Records one content archive compression as a JFR Codec event, with the compressed and
 * uncompressed byte counts, the file count, an optional relative path and a failure flag. Unlike
 * the network events, its operationId has no initializer. It stays 0 unless the caller copies in
 * the operationId of the upload the archive belongs to.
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
@Label("Archive Compression")
@Description("Event that tracks the compression of a content archive.")
@Name(CompressionEvent.EVENT_NAME)
@StackTrace(false)
public class CompressionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Compression";

    // Readers deriving a compression ratio divide uncompressedBytes by this value: 1000 / 250 = 4.
    // They must guard against 0, which is the value left when the field is never set.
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

    // Stays 0 until assigned, so 0 means the compression is linked to no upload.
    @Label("Operation ID")
    @Description("Relates this compression to the upload of its archive.")
    @OperationId
    @Name("operationId")
    public long operationId;

}
