package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * A restore command request.
 */
@Category({"Develocity", "CLI"})
@Description("Event that tracks the overall restore command execution.")
@Label("Restore Command")
@Name(RestoreCommandEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreCommandEvent extends Event {

    // Used inside the @Name annotation, so it must remain a compile-time constant; changing its
    // text changes the event type name that recording readers match on.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreCommand";

    @Name("dryRun")
    @Label("Dry Run")
    @Description("Indicates if the command was executed in dry run mode, where no changes are made locally.")
    public boolean dryRun;

    @Name("invocationId")
    @Label("Invocation ID")
    @Description("The ID of this CLI invocation, which prefixes the x-request-id of every request it sends.")
    public String invocationId;

    @Name("restoredCount")
    @Label("Restored Count")
    @Description("The number of entries successfully restored from the cache.")
    public long restoredCount;

    // @DataAmount with no argument defaults to bytes, so this must hold a byte total, not a count
    // of entries.
    @Name("restoredData")
    @Label("Restored Data")
    @Description("The total number of bytes successfully restored from the cache.")
    @DataAmount
    public long restoredData;

    @Name("notFoundCount")
    @Label("Not Found Count")
    @Description("The number of entries that were not found in the cache.")
    public long notFoundCount;

    @Name("failedCount")
    @Label("Failed Count")
    @Description("The number of entries that failed to be restored from the cache.")
    public long failedCount;

    // Described as set only when names came from the command line, with generatedImageNames set
    // otherwise, so readers should expect at most one of the pair to be filled.
    @Nullable
    @Name("cliArgsImageNames")
    @Label("CLI args image names")
    @Description("Comma-separated list of the image names that have been manually set (or null if generated image names have been used)")
    public String cliArgsImageNames;

    @Nullable
    @Name("generatedImageNames")
    @Label("Generated image names")
    @Description("Comma-separated list of the generated image names (or null if CLI args image names have been used)")
    public String generatedImageNames;

    @Nullable
    @Name("actualImageNames")
    @Label("Actual image name")
    @Description("Contains a comma-separated list, with either manually set or generated image names (potentially hashed)")
    public String actualImageNames;

    @Nullable
    @Name("rawUsedImageName")
    @Label("Raw actual image name")
    @Description("The first image name for which a image entry has been found")
    public String rawUsedImageName;

    @Nullable
    @Name("usedImageName")
    @Label("Actual image name")
    @Description("The first image name for which a image entry has been found (potentially hashed)")
    public String usedImageName;

    @Name("abortedDueToGlobalTimeout")
    @Label("Aborted due to global timeout")
    @Description("True if the execution of the restore command was aborted to due --timeout.")
    public boolean abortedDueToGlobalTimeout;

    @Nullable
    @Name("errorMessage")
    @Label("Error Message")
    @Description("The error message if the restore command encountered an error.")
    public String errorMessage;
}
