/*
 * Records, as a JFR Docker event, the writing of one single-image archive that is then handed to
 * docker load: the redacted image reference, whether a manifest.json could be added, how many
 * distinct blobs went in, the size of the archive, and whether writing it failed.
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

@Category({"Develocity", "Docker"})
@Label("Docker Image Load Archive")
@Description("Event that tracks writing the archive of one image before it is loaded into the daemon.")
@Name(ImageLoadMetrics.EVENT_NAME)
@StackTrace(false)
public class ImageLoadMetrics extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ImageLoadMetrics";

    @Nullable
    @Label("Reference")
    @Description("The image reference, redacted unless sensitive data is included.")
    @Name("reference")
    public String reference;

    @Label("Has Manifest")
    @Description("Whether a manifest.json was written next to the OCI index.")
    @Name("hasManifest")
    public boolean hasManifest;

    @Label("Blob Count")
    @Name("blobCount")
    public int blobCount;

    // Stays 0 when writing the archive failed before its size was read.
    @Label("Archive Size")
    @DataAmount
    @Name("archiveSize")
    public long archiveSize;

    @Label("Failed")
    @Name("failed")
    public boolean failed;

}
