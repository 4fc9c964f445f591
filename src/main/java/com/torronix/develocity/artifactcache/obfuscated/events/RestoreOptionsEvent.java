package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Captures the cache options used during a restore operation.
 */
@Category({"Develocity", "CLI"})
@Description("Captures the used options for a restore command.")
@Label("Restore Options")
@Name(RestoreOptionsEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreOptionsEvent extends Event {

    // Used by the class's @Name annotation and so must remain a compile-time constant; its text is
    // the event type name that recordings group these events under.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreOptions";

    @Name("dryRun")
    @Label("Dry Run")
    @Description("Indicates if the restore command was executed in dry run mode.")
    public boolean dryRun;

    @Name("artifactCacheEnabled")
    @Label("Artifact Cache Enabled")
    @Description("Indicates if the Artifact Cache was enabled during the restore command execution.")
    public boolean artifactCacheEnabled;

    @Name("setupCacheEnabled")
    @Label("Setup Cache Enabled")
    @Description("Indicates if the Setup Cache was enabled during the restore command execution.")
    public boolean setupCacheEnabled;

    // Each directory is recorded as a string, so a caller holding a Path must convert it first,
    // and null marks a directory that was not used.
    @Name("gradleUserHome")
    @Label("Gradle Home")
    @Description("The path to the Gradle home directory used during the restore command execution.")
    @Nullable
    public String gradleUserHome;

    @Name("mavenM2")
    @Label("Maven Home")
    @Description("The path to the Maven home directory used during the restore command execution.")
    @Nullable
    public String mavenM2;

    @Name("mavenRepository")
    @Label("Maven Repository")
    @Description("The path to the Maven repository used during the restore command execution.")
    @Nullable
    public String mavenRepository;

    @Name("npmCache")
    @Label("npm Home")
    @Description("The path to the npm cache directory used during the restore command execution.")
    @Nullable
    public String npmCache;

    @Name("pipCache")
    @Label("pip Home")
    @Description("The path to the pip cache directory used during the restore command execution.")
    @Nullable
    public String pipCache;

    @Name("playwrightRegistry")
    @Label("Playwright Registry")
    @Description("The path to the Playwright browsers directory used during the restore command execution.")
    @Nullable
    public String playwrightRegistry;

    @Name("sonarHome")
    @Label("Sonar Home")
    @Description("The path to the SonarQube home directory used during the restore command execution.")
    @Nullable
    public String sonarHome;

    @Name("cypressCache")
    @Label("Cypress Binary Cache")
    @Description("The path to the Cypress binary cache directory used during the restore command execution.")
    @Nullable
    public String cypressCache;

    // A plain boolean, so unlike the other refresh options it cannot tell an option that was not
    // given from one set to false.
    @Name("refreshNow")
    @Label("Refresh Now")
    @Description("Indicates if the refresh now option was used for the restore command.")
    public boolean refreshNow;

    // Stored as text in the ISO-8601 form named in its description, so readers must parse it
    // themselves to get a period.
    @Name("refreshEveryPeriod")
    @Label("Refresh Every Period")
    @Description("The refresh period (ISO-8601) used for the restore command.")
    @Nullable
    public String refreshEveryPeriod;

    // Each of these refresh thresholds is a nullable string, which keeps a threshold that was not
    // set apart from a threshold of zero.
    @Name("refreshEveryGeneration")
    @Label("Refresh Every Generation")
    @Description("The refresh generation (if any) used for the restore command.")
    @Nullable
    public String refreshEveryGeneration;

    @Name("refreshOnSizeLimitDelta")
    @Label("Refresh on Size Limit Delta")
    @Description("The size delta threshold (if any) used for the restore command.")
    @Nullable
    public String refreshOnSizeLimitDelta;

    @Name("refreshOnSizeLimitPercent")
    @Label("Refresh on Size Limit Percent")
    @Description("The size percentage threshold (if any) used for the restore command.")
    @Nullable
    public String refreshOnSizeLimitPercent;

    // Image names are held in one string, so a list must be joined before it is stored here.
    @Name("imageNames")
    @Label("Image Names")
    @Description("The image names provided for the restore command (if any).")
    @Nullable
    public String imageNames;
}
