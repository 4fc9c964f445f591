/*
 * Records the settings a command's cache requests ran with as one JFR event in the CLI category.
 * These are timeouts, concurrency limits, the HTTP mode, Edge connection limits, the batch size
 * and an optional debug dump directory. Durations are stored as ISO-8601 strings, such as PT30S
 * for 30 seconds, so JFR tools show them as text rather than as timespans. Any null string means
 * that option was not given.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Label("Cache Request Options")
@Description("Captures the used cache request options for a command execution.")
@Name(CacheRequestOptionsEvent.EVENT_NAME)
@StackTrace(false)
public class CacheRequestOptionsEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CacheRequestOptions";

    @Label("Global Timeout")
    @Description("Global timeout used for the cache request (ISO-8601 string).")
    @Name("globalTimeout")
    public @Nullable String globalTimeout;

    @Label("Max Wait Time")
    @Description("Max wait time for bulkhead (ISO-8601 string).")
    @Name("maxWaitTime")
    public @Nullable String maxWaitTime;

    @Label("Operation Timeout")
    @Description("Timeout for individual operations (ISO-8601 string).")
    @Name("operationTimeout")
    public @Nullable String operationTimeout;

    // Primitive ints and doubles default to 0, so an unset concurrency value reads as 0 in the
    // recording rather than as missing. The raw value, the factor and the effective value are
    // recorded side by side, so a reader sees both the inputs and the result.
    @Label("Operation Concurrency")
    @Description("Maximum number of parallel operations.")
    @Name("operationConcurrency")
    public int operationConcurrency;

    @Label("Operation Concurrency Factor")
    @Description("Factor to multiply the number of processors with to determine the operation concurrency.")
    @Name("operationConcurrencyFactor")
    public double operationConcurrencyFactor;

    @Label("Effective Operation Concurrency")
    @Description("Effective maximum number of parallel operations (calculated value).")
    @Name("effectiveOperationConcurrency")
    public int effectiveOperationConcurrency;

    @Label("HTTP Mode")
    @Description("HTTP mode preference.")
    @Name("httpMode")
    public @Nullable String httpMode;

    @Label("Edge Response Timeout")
    @Description("Timeout for edge response (ISO-8601 string).")
    @Name("edgeResponseTimeout")
    public @Nullable String edgeResponseTimeout;

    @Label("Max Edge Connections")
    @Description("Maximum number of HTTP/2 connections to the Edge (with HTTP/1.1, of I/O threads its connections are spread over), or 0 for the HTTP client's default.")
    @Name("maxEdgeConnections")
    public int maxEdgeConnections;

    // Like the other numeric options, this reads 0 when never set.
    @Label("Max Keys Per Batch Check")
    @Description("Maximum keys per batch check (for batched operations).")
    @Name("maxKeysPerBatchCheck")
    public int maxKeysPerBatchCheck;

    // Null when no dump directory was given.
    @Label("Debug Dump Manifest Directory")
    @Description("Path to debug dump manifest directory, if any.")
    @Name("debugDumpManifestDirectory")
    public @Nullable String debugDumpManifestDirectory;
}
