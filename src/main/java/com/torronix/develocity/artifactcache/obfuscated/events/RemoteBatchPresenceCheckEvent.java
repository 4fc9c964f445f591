/*
 * JFR event type recording one batched remote presence check: how many keys were checked, how many
 * came back missing or existing, whether the request failed, and the protocol and attempt that
 * served it. Code that holds it only as a NetworkObserver fills protocol and attempt through the
 * two setters, while callers write the count fields directly before committing.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * A batch remote presence check request.
 */
@Category({"Develocity", "Network"})
@Description("Event that tracks the remote presence check for list of cache entries.")
@Label("Remote Batch Presence Check")
@Name(RemoteBatchPresenceCheckEvent.EVENT_NAME)
@StackTrace(false)
@NetworkEvent
public class RemoteBatchPresenceCheckEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RemoteBatchPresenceCheck";

    @Name("checkedTotal")
    @Label("Checked total")
    public int checkedTotal;

    // Recorded under the name missing, not the Java field name, so renaming the field leaves
    // recordings unchanged while editing the @Name text breaks readers that look up the old name.
    @Name("missing")
    @Label("Missing")
    public int missingCount;

    @Name("existing")
    @Label("Existing")
    public int existingCount;

    @Name("failed")
    @Label("Failed")
    public boolean failed;

    @Nullable
    @Name("protocol")
    @Label("Protocol")
    public String protocol;

    // Stays 0 unless setAttempt is called before the event is committed.
    @Name("attempt")
    @Label("Attempt")
    public int attempt = 0;

    @Name("operationId")
    @Label("Operation ID")
    @Description("Relates this event to the HTTP exchanges of its attempts.")
    @OperationId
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
