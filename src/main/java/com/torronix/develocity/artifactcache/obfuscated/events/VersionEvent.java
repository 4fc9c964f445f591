/*
 * Records the CLI's version and build metadata as one JFR event in the Metadata category. Every
 * text field is nullable, so values that are not known are written as null rather than as empty
 * text.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Metadata"})
@Label("Version Metadata")
@Description("Event that tracks version and build metadata.")
@Name(VersionEvent.EVENT_NAME)
@StackTrace(false)
public class VersionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Version";

    @Nullable
    @Label("Version")
    @Name("version")
    public String version;

    @Nullable
    @Label("Commit ID")
    @Name("commitId")
    public String commitId;

    @Nullable
    @Label("Build Number")
    @Name("buildNumber")
    public String buildNumber;

    @Nullable
    @Label("Build ID")
    @Name("buildId")
    public String buildId;

    // timestamp and versionTimestamp are Strings, not @Timestamp longs, so JFR tools show them as
    // text rather than as points in time.
    @Nullable
    @Label("Timestamp")
    @Name("timestamp")
    public String timestamp;

    @Nullable
    @Label("Version Timestamp")
    @Name("versionTimestamp")
    public String versionTimestamp;

    // Defaults to false, so an event that never sets it reports that the recording's data was not
    // pseudonymized.
    @Label("Sensitive Data Pseudonymized")
    @Description("Whether file paths, URLs, host names, image names and error messages in this recording are replaced by their hashes.")
    @Name("sensitiveDataPseudonymized")
    public boolean sensitiveDataPseudonymized;

}
