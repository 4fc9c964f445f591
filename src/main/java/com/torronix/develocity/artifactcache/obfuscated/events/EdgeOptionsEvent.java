/*
 * Records which edge-related options a command execution ran with as a JFR event: a local cache
 * directory, the server and edge URLs, the untrusted-SSL flag and a metrics file path. Callers
 * assign the public fields and commit the event, and no stack trace is captured.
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
 * Captures the used edge options for a command execution.
 */
@Name(EdgeOptionsEvent.NAME)
@Label("Edge Options")
@Description("Captures the used edge options for a command execution.")
@Category({"Develocity", "CLI"})
@StackTrace(false)
public class EdgeOptionsEvent extends Event {
    // Must stay equal to the @Name value on the class, because that string is the event type name
    // that recordings list these events under.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.EdgeOptions";

    @Name("localCacheDirectory")
    @Label("Local Cache Directory")
    @Description("Path to the local cache directory, if any.")
    @Nullable
    public String localCacheDirectory;

    @Name("dvServer")
    @Label("Develocity Server")
    @Description("The Develocity server URL.")
    @Nullable
    public String dvServer;

    @Name("dvEdge")
    @Label("Develocity Edge")
    @Description("The Develocity Edge URL, if explicitly specified.")
    @Nullable
    public String dvEdge;

    // This is a primitive with no initializer, so it records false whenever a caller never sets
    // it.
    @Name("allowUntrustedServer")
    @Label("Allow Untrusted Server")
    @Description("Whether untrusted SSL communication is allowed.")
    public boolean allowUntrustedServer;

    @Name("cacheMetricsFile")
    @Label("Cache Metrics File")
    @Description("Path to the cache metrics file, if any.")
    @Nullable
    public String cacheMetricsFile;

}
