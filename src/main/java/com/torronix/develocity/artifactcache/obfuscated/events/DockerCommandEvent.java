/*
 * Records one docker invocation as a JFR Docker event. It holds the subcommand words, any image
 * references, the exit code, whether the command timed out or answered at all, the timeout it was
 * given, and the size of the archive it saved or loaded.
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

@Category({"Develocity", "Docker"})
@Label("Docker Command")
@Description("Event that tracks a single docker command invocation.")
@Name(DockerCommandEvent.EVENT_NAME)
@StackTrace(false)
public class DockerCommandEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.DockerCommand";

    @Label("Subcommand")
    @Description("The docker subcommand words, e.g. \"image save\" or \"buildx history ls\".")
    @Name("subcommand")
    public String subcommand;

    @Nullable
    @Label("Reference")
    @Description("The image reference(s) the command names, or null when it names none.")
    @Name("reference")
    public String reference;

    // Defaults to 0, which reads the same as success. An event where answered is false or timedOut
    // is true may still show 0 here, so check those flags first.
    @Label("Exit Code")
    @Name("exitCode")
    public int exitCode;

    @Label("Timed Out")
    @Name("timedOut")
    public boolean timedOut;

    @Label("Answered")
    @Description("False when the command gave no answer at all: a timeout, unreadable output, or it never ran.")
    @Name("answered")
    public boolean answered;

    // @Timespan(SECONDS) tells JFR this long counts seconds, so 30 is shown as 30 s rather than in
    // the default nanoseconds.
    @Label("Timeout")
    @Timespan(Timespan.SECONDS)
    @Name("timeoutSeconds")
    public long timeoutSeconds;

    // Stays 0 unless the caller sets it.
    @Label("Archive Size")
    @Description("Size of the --output archive after `image save`, or the --input archive for `image load`.")
    @DataAmount
    @Name("archiveBytes")
    public long archiveBytes;

}
