/*
 * Logs a read of the Maven file access journal as a JFR event: which file was read, how many
 * entries it held and any error message.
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
 * Event that tracks the reading of the Maven file access journal.
 */
@Name(MavenFileJournalReadEvent.NAME)
@Label("Maven File Journal Read")
@Description("Event that tracks the reading of the Maven file access journal.")
@Category({"Develocity", "Cache"})
@StackTrace(false)
public class MavenFileJournalReadEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.MavenFileJournalRead";

    @Name("fileName")
    @Label("File Name")
    @Nullable
    public String fileName = null;

    // -1 marks a count that was never set, so a journal read with zero entries can be told apart
    // from one that was never counted.
    @Name("entryCount")
    @Label("Entry Count")
    public int entryCount = -1;

    @Name("errorMessage")
    @Label("Error Message")
    public String errorMessage = null;

}
