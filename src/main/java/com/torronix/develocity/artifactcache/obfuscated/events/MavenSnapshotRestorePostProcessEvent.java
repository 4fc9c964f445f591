/*
 * Counts the -SNAPSHOT named copies made from timestamped files while post-processing one restored
 * Maven snapshot directory, and names that directory, as a JFR event without a stack trace.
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
 * Event that tracks the post-processing of a restored Maven snapshot directory,
 * including creation of {@code -SNAPSHOT} named copies from timestamped files.
 */
@Name(MavenSnapshotRestorePostProcessEvent.NAME)
@Label("Maven Snapshot Restore Post-Process")
@Description("Event that tracks the post-processing of a restored Maven snapshot directory, including creation of -SNAPSHOT named copies from timestamped files.")
@Category({"Develocity", "Cache"})
@StackTrace(false)
public class MavenSnapshotRestorePostProcessEvent extends Event {
    // Kept equal to the class @Name so both refer to the same event type.
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.MavenSnapshotRestorePostProcess";

    @Nullable
    @Name("elementDirectory")
    @Label("Element Directory")
    @Description("The absolute path to the restored snapshot version directory.")
    public String elementDirectory;

    // Defaults to 0, which is also what a directory with no timestamped files to copy would
    // report.
    @Name("filesCopied")
    @Label("Files Copied")
    @Description("The number of -SNAPSHOT named copies created from timestamped files.")
    public int filesCopied;

}
