/*
 * Describes one HTTP request/response attempt as a JFR event. It records who was contacted and
 * how, the request IDs sent and returned, the status and protocol, and byte counts in both
 * directions. Timing is split into request, response, time to first byte and total. Other fields
 * link the exchange to its connection (whether it opened one, how long it waited on another's) and
 * to an enclosing cache operation through operationId.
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
import jdk.jfr.Timespan;

/**
 * Event that tracks low-level HTTP request and response details.
 */
@Name(HttpExchangeEvent.NAME)
@Label("Http Exchange")
@Description("Event that tracks low-level HTTP request and response details.")
@Category({"Develocity", "Network", "Armeria"})
@StackTrace(false)
@NetworkEvent
public class HttpExchangeEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.HttpExchange";

    @Nullable
    @Name("authority")
    @Label("Authority")
    @Description("The authority to connect to, e.g., the host.")
    public String authority;

    @Nullable
    @Name("path")
    @Label("Path")
    @Description("The path of the HTTP request")
    public String path;

    @Nullable
    @Name("method")
    @Label("Method")
    @Description("The HTTP method used for the request (e.g., GET, POST).")
    public String method;

    // Comparing this with responseRequestId shows whether the server echoed the ID; the response
    // field stays null when the header is absent.
    @Nullable
    @Name("requestId")
    @Label("Request ID")
    @Description("The x-request-id header sent with this attempt.")
    public String requestId;

    @Nullable
    @Name("responseRequestId")
    @Label("Response Request ID")
    @Description("The x-request-id header returned by the server, if any.")
    public String responseRequestId;

    // Left at 0 when never assigned, and since 0 is not an HTTP status code it cannot be confused
    // with a real one.
    @Name("statusCode")
    @Label("Status Code")
    @Description("The HTTP status code returned by the server.")
    public int statusCode;

    @Nullable
    @Name("protocol")
    @Label("Protocol")
    @Description("The protocol used for the HTTP request.")
    public String protocol;

    // Starts at -1 rather than 0 because 0 would read as an instant first byte, not as a missing
    // one.
    @Name("firstBytesTransferredTimeAfter")
    @Label("Time to First Byte")
    @Description("The time taken to transfer the first byte of the response after the request started. Or -1 if not applicable.")
    @Timespan
    public long firstBytesTransferredTimeAfter = -1;

    // Holds nanoseconds, the @Timespan default unit, as do requestDuration and responseDuration
    // below.
    @Name("totalDuration")
    @Label("Total Duration")
    @Description("The total time taken for the HTTP request and response.")
    @Timespan
    public long totalDuration;

    @Name("requestDuration")
    @Label("Request Duration")
    @Description("The time taken to send the HTTP request.")
    @Timespan
    public long requestDuration;

    @Name("responseDuration")
    @Label("Response Duration")
    @Description("The time taken to receive the HTTP response.")
    @Timespan
    public long responseDuration;

    // @DataAmount with no arguments means bytes, here and for requestLength.
    @Name("responseLength")
    @Label("Response Length")
    @Description("The size of the HTTP response.")
    @DataAmount
    public long responseLength;

    @Name("requestLength")
    @Label("Request Length")
    @Description("The size of the HTTP request.")
    @DataAmount
    public long requestLength;

    @Name("newConnection")
    @Label("New Connection")
    @Description("Indicates whether this request opened a new connection.")
    public boolean newConnection;

    // Uses the same -1 sentinel as firstBytesTransferredTimeAfter, because 0 is a genuine
    // zero-length wait.
    @Name("pendingAcquisitionDuration")
    @Label("Pending Acquisition Duration")
    @Description("The time spent waiting for a connection opened by another request. Or -1 if not applicable.")
    @Timespan
    public long pendingAcquisitionDuration = -1;

    @Name("operationId")
    @Label("Operation ID")
    @Description("The cache operation (upload, download, presence check, ...) this exchange is an attempt of, or 0 if none.")
    @OperationId
    public long operationId; // 0 if not part of a cache operation

}
