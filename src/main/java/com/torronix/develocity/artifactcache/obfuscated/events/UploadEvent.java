/*
 * Records one cache entry upload as a JFR network event, with the key, entry type, bytes sent, a
 * failure flag, the protocol, the attempt number and an operation ID. It implements
 * NetworkObserver, so code that handles the HTTP side can set the protocol and attempt number
 * through that interface without knowing the concrete event type.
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
@Label("Cache Upload")
@Description("Event that tracks the upload of a cache entry to the remote storage.")
@Name(UploadEvent.EVENT_NAME)
@StackTrace(false)
@NetworkEvent
public class UploadEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Upload";

    @Nullable
    @Label("Cache Key")
    @Name("cacheKey")
    public String cacheKey;

    @Label("Entry Type")
    @Description("The content element type name of the uploaded entry.")
    @Name("entryType")
    public String entryType;

    // Starts at -1, so a recording can tell an upload whose byte count was never set from one that
    // sent 0 bytes.
    @Label("Transferred")
    @DataAmount
    @Name("transferred")
    public long transferred = -1;

    @Label("Failed")
    @Description("Indicates if the upload operation failed either with an exception or a non-OK error code.")
    @Name("failed")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    @Name("protocol")
    public String protocol;

    // Stays 0 until setAttempt is called through the NetworkObserver interface.
    @Label("Attempt")
    @Name("attempt")
    public int attempt = 0;

    // The field initializer draws the value from the shared OperationId.OperationIdCounter. Every new
    // instance therefore takes its next value at construction, before begin or commit are called.
    @Label("Operation ID")
    @Description("Relates this upload to the HTTP exchanges of its attempts.")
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
