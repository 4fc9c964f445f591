/*
 * Records, as a Java Flight Recorder event in the CLI category, the options a store command ran
 * with. These are a dry-run flag, an optional image name, which of the two caches were on, the
 * tool home and cache directory paths, and whether snapshot dependencies were included. Callers
 * fill the public fields directly, and JFR reads the values when the event is committed, so they
 * must be set before commit. JFR writes each field under its @Name, so renaming a @Name changes
 * what recording readers see, while renaming the Java field does not. Timing and commit come from
 * the inherited Event methods.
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
@Label("Store Options")
@Description("Captures the used options for a store command.")
@Name(StoreOptionsEvent.EVENT_NAME)
@StackTrace(false)
public class StoreOptionsEvent extends Event {

    // The @Name above uses this string, so recordings identify the event type by it rather than by
    // the class name. Changing it makes old and new recordings look like different event types.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreOptions";

    // A primitive boolean defaults to false, so an event committed without setting this reads as a
    // normal, non-dry run.
    @Label("Dry Run")
    @Description("Indicates if the store command was executed in dry run mode.")
    @Name("dryRun")
    public boolean dryRun;

    // Left null when the command got no image name.
    @Label("Image Name")
    @Description("The image name provided for the store command (if any).")
    @Name("imageName")
    public @Nullable String imageName;

    @Label("Artifact Cache Enabled")
    @Description("Indicates if the Artifact Cache was enabled during the store command execution.")
    @Name("artifactCacheEnabled")
    public boolean artifactCacheEnabled;

    @Label("Setup Cache Enabled")
    @Description("Indicates if the Setup Cache was enabled during the store command execution.")
    @Name("setupCacheEnabled")
    public boolean setupCacheEnabled;

    // This field and the path fields after it, through cypressCache, are Strings rather than Path
    // objects because JFR event fields accept only primitives, String, Thread and Class. Null
    // means the path was not set.
    @Label("Gradle Home")
    @Description("The path to the Gradle home directory used during the store command execution.")
    @Name("gradleUserHome")
    public @Nullable String gradleUserHome;

    @Label("Maven Home")
    @Description("The path to the Maven home directory used during the store command execution.")
    @Name("mavenM2Home")
    public @Nullable String mavenM2Home;

    @Label("Maven Repository")
    @Description("The path to the Maven repository used during the store command execution.")
    @Name("mavenRepository")
    public @Nullable String mavenRepository;

    @Label("npm Home")
    @Description("The path to the npm home directory used during the store command execution.")
    @Name("npmCache")
    public @Nullable String npmCache;

    @Label("pip Home")
    @Description("The path to the pip cache directory used during the store command execution.")
    @Name("pipCache")
    public @Nullable String pipCache;

    @Label("Playwright Registry")
    @Description("The path to the Playwright browsers directory used during the store command execution.")
    @Name("playwrightRegistry")
    public @Nullable String playwrightRegistry;

    @Label("Sonar Home")
    @Description("The path to the SonarQube home directory used during the store command execution.")
    @Name("sonarHome")
    public @Nullable String sonarHome;

    @Label("Cypress Binary Cache")
    @Description("The path to the Cypress binary cache directory used during the store command execution.")
    @Name("cypressCache")
    public @Nullable String cypressCache;

    // Like the other booleans here, this reads false unless a caller sets it.
    @Label("Include Snapshot Dependencies")
    @Description("Whether SNAPSHOT dependencies are included in the stored image.")
    @Name("includeSnapshotDependencies")
    public boolean includeSnapshotDependencies;

}
