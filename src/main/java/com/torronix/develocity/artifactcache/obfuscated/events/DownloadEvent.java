/*
 * Records one cache entry download as a JFR network event, with the key, bytes received, a failure
 * flag, the protocol, the attempt number and the raw Server-Timing header. Through NetworkObserver
 * the HTTP layer sets the protocol and attempt number without knowing the concrete type. An
 * operation ID drawn from the shared counter at construction ties it to the HTTP exchanges of its
 * attempts.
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
@Label("Cache Download")
@Description("Event that tracks the download of a cache entry from the remote storage.")
@Name(DownloadEvent.EVENT_NAME)
@StackTrace(false)
@NetworkEvent
public class DownloadEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Download";

    @Nullable
    @Label("Cache Key")
    @Name("cacheKey")
    public String cacheKey;

    // Starts at -1, so a download whose byte count was never set can be told apart from one that
    // received 0 bytes.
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

    // Kept as the raw header text, so parsing its edge-load entry is left to whoever reads the
    // recording. Null when no header was set.
    @Nullable
    @Label("Server Timing")
    @Description("The response's Server-Timing header, as sent. Its edge-load entry says how the entry reached the Edge (local, peer or develocity) and how long loading it took there.")
    @Name("serverTiming")
    public String serverTiming;

    // Assigned in the field initializer, so the counter advances once per constructed
    // DownloadEvent.
    @Label("Operation ID")
    @Description("Relates this download to the HTTP exchanges of its attempts.")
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
