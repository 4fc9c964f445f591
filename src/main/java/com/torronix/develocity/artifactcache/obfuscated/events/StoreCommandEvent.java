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
 * A store command request.
 */
@Category({"Develocity", "CLI"})
@Description("Event that tracks the overall store command execution.")
@Label("Store Command")
@Name(StoreCommandEvent.EVENT_NAME)
@StackTrace(false)
public class StoreCommandEvent extends Event {

    // Appears in the class's @Name, so it must stay a compile-time constant, and its text is the
    // type name that readers match on.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreCommand";

    @Name("dryRun")
    @Label("Dry Run")
    @Description("Indicates if the command was executed in dry run mode, where no changes are made to the remote cache.")
    public boolean dryRun;

    @Name("invocationId")
    @Label("Invocation ID")
    @Description("The ID of this CLI invocation, which prefixes the x-request-id of every request it sends.")
    public String invocationId;

    @Name("storedCount")
    @Label("Stored Count")
    @Description("The number of entries successfully stored in the cache.")
    public long storedCount;

    @Name("storedData")
    @Label("Stored Data")
    @Description("The total number of bytes successfully stored in the cache.")
    @DataAmount
    public long storedData;

    // Entries found already present are counted here, apart from storedCount, with their bytes in
    // existingData.
    @Name("existingCount")
    @Label("Existing Count")
    @Description("The number of entries that were already present in the cache.")
    public long existingCount;

    @Name("existingData")
    @Label("Existing Data")
    @Description("The total number of bytes that were already present in the cache.")
    @DataAmount
    public long existingData;

    @Name("failedCount")
    @Label("Failed Count")
    @Description("The number of entries that failed to be stored in the cache.")
    public long failedCount;

    @Nullable
    @Name("cliArgsImageName")
    @Label("CLI args image name")
    @Description("Image name that has been manually set (or null if generated image name has been used)")
    public String cliArgsImageName;

    @Nullable
    @Name("generatedImageName")
    @Label("Generated image name")
    @Description("Generated image name (or null if CLI args image name has been used)")
    public String generatedImageName;

    // Holds the name before any hashing, while usedImageName holds the possibly hashed form.
    @Nullable
    @Name("rawUsedImageName")
    @Label("Raw used image name")
    @Description("The image name under which the image will be stored")
    public String rawUsedImageName;

    @Nullable
    @Name("usedImageName")
    @Label("Used image name")
    @Description("The image name under which the image will be stored (potentially hashed)")
    public String usedImageName;

    @Name("abortedDueToGlobalTimeout")
    @Label("Aborted due to global timeout")
    @Description("True if the execution of the store command was aborted to due --timeout.")
    public boolean abortedDueToGlobalTimeout;

    // Null when no error was recorded, since reference fields left unset are committed as null.
    @Nullable
    @Name("errorMessage")
    @Label("Error Message")
    @Description("The error message if the store command encountered an error.")
    public String errorMessage;
}
