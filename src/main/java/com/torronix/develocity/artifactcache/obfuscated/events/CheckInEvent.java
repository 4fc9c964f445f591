/*
 * Records a check-in with the preferred Edge as a JFR network event. It holds the issue and expiry
 * times of the JWT involved, which caches are enabled, and the protocol and attempt number written
 * through its NetworkObserver methods. An operation ID drawn from the shared counter at
 * construction ties it to the HTTP exchanges of its attempts.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Network"})
@Label("Check In")
@Description("Event that tracks the check-in with the preferred Edge.")
@Name(CheckInEvent.EVENT_NAME)
@StackTrace(false)
@NetworkEvent
public class CheckInEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CheckIn";

    // @Timestamp with no argument makes JFR read this long as milliseconds since the epoch. A JWT
    // time, which counts seconds, must be multiplied by 1000 first: 5 becomes 5000.
    @Label("JWT issued at")
    @Name("jwtIssuedAt")
    @Timestamp
    public long jwtIssuedAt;

    @Label("JWT expires at")
    @Name("jwtExpiresAt")
    @Timestamp
    public long jwtExpiresAt;

    // Both cache flags default to false, so an event committed before they are set shows both
    // caches as disabled.
    @Label("Is Artifact Cache enabled")
    @Name("artifactCacheEnabled")
    public boolean artifactCacheEnabled;

    @Label("Is Setup Cache enabled")
    @Name("setupCacheEnabled")
    public boolean setupCacheEnabled;

    @Nullable
    @Label("Protocol")
    @Name("protocol")
    public String protocol;

    // Stays 0 until setAttempt is called.
    @Label("Attempt")
    @Name("attempt")
    public int attempt = 0;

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
