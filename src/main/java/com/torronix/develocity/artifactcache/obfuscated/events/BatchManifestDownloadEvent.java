/*
 * Records a batched image lookup and download as a JFR network event: which names were tried,
 * which one was found, the bytes transferred, a failure flag, the protocol and the attempt number.
 * Like the single download and upload events, it implements NetworkObserver so the HTTP layer can
 * set the protocol and attempt number through that interface. At construction it takes an
 * operation ID from the shared counter, which ties it to its HTTP exchanges.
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

@Category({"Develocity", "Network"})
@Label("Cache Batch Image Download")
@Description("Event that tracks the batch image download from the remote storage.")
@Name(BatchManifestDownloadEvent.EVENT_NAME)
@StackTrace(false)
@NetworkEvent
public class BatchManifestDownloadEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.BatchManifestDownload";

    // Held as one String because JFR fields cannot hold arrays. Order carries meaning: in "a,b", a
    // was preferred over b.
    @Nullable
    @Label("Lookup Keys")
    @Description("A comma-separated list of image names that were looked up, in order of preference.")
    @Name("lookupKeys")
    public String lookupKeys;

    @Nullable
    @Label("Found Key")
    @Description("The actual image name that was found and downloaded. May be null if no image was found.")
    @Name("foundKey")
    public String foundKey;

    // -1 until set, which marks a byte count that was never recorded, as distinct from a transfer
    // of 0 bytes.
    @Label("Transferred")
    @DataAmount
    @Name("transferred")
    public long transferred = -1;

    @Label("Failed")
    @Description("Indicates if the download operation failed either with an exception or a non-OK error code.")
    @Name("failed")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    @Name("protocol")
    public String protocol;

    // Stays 0 until setAttempt is called.
    @Label("Attempt")
    @Name("attempt")
    public int attempt = 0;

    // Drawn from the shared OperationId.OperationIdCounter when the object is constructed, not when it is
    // committed.
    @Label("Operation ID")
    @Description("Relates this event to the HTTP exchanges of its attempts.")
    @OperationId
    @Name("operationId")
    public long operationId = OperationId.OperationIdCounter.next();

    @Override
    public long getOperationId() {
        return operationId;
    }

    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }
}
