package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * A single remote presence check request.
 */
@Category({"Develocity", "Network"})
@Description("Event that tracks the remote presence check for a cache entry.")
@Label("Remote Presence Check")
@Name(RemotePresenceCheckEvent.EVENT_NAME)
@StackTrace(false)
public class RemotePresenceCheckEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RemotePresenceCheck";

    // May stay null, and an event committed without setting it records a null key.
    @Nullable
    @Name("cacheKey")
    @Label("Cache Key")
    public String cacheKey;

    @Name("exists")
    @Label("Exists")
    public boolean exists;

    @Name("failed")
    @Label("Failed")
    public boolean failed;

    @Nullable
    @Name("protocol")
    @Label("Protocol")
    public String protocol;

    @Name("attempt")
    @Label("Attempt")
    public int attempt = 0;

    // Initialized from OperationId.OperationIdCounter when the object is constructed, so the value is fixed
    // before any attempt is made and every attempt reported through setAttempt shares it.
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
