/*
 * Splits the setup of one HTTP connection into timed phases as a JFR event: waiting on a pending
 * acquisition, DNS lookup, socket connect and TLS handshake. It also records the overall
 * acquisition time and the target authority. The class carries the @NetworkEvent marker and
 * records no stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name(HttpConnectionEvent.NAME)
@Label("New HTTP Connection")
@Description("Event that tracks the establishment of an HTTP connection, including DNS resolution, socket connection, and TLS handshake durations.")
@Category({"Develocity", "Network", "Armeria"})
@StackTrace(false)
@NetworkEvent
public class HttpConnectionEvent extends Event {
    // Kept identical to the @Name string on the class.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.HttpConnection";

    @Nullable
    @Name("authority")
    @Label("Authority")
    @Description("The authority to connect to, e.g., the host.")
    public String authority;

    // This field and the other durations are @Timespan with no unit, so each long holds
    // nanoseconds. A phase that is never assigned stays 0.
    @Name("connectionAcquisitionDuration")
    @Label("Connection Acquisition Duration")
    @Description("The time taken to acquire the connection.")
    @Timespan
    public long connectionAcquisitionDuration;

    @Name("dnsResolutionDuration")
    @Label("DNS Resolution Duration")
    @Description("The time taken to resolve the DNS.")
    @Timespan
    public long dnsResolutionDuration;

    @Name("pendingAcquisitionDuration")
    @Label("Pending Acquisition Duration")
    @Description("The time spent waiting for a connection to become available.")
    @Timespan
    public long pendingAcquisitionDuration;

    @Name("socketConnectDuration")
    @Label("Socket Connect Duration")
    @Description("The time taken to establish a socket connection.")
    @Timespan
    public long socketConnectDuration;

    @Name("tlsHandshakeDuration")
    @Label("TLS Handshake Duration")
    @Description("The time taken to complete the TLS handshake.")
    @Timespan
    public long tlsHandshakeDuration;

}
