/*
 * Reports an attempt to read the Gradle file access journal as a JFR event: whether the journal
 * was found, its size, how many entries it held and any error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Event that tracks the reading of the Gradle file access journal.
 */
@Name(GradleFileJournalReadEvent.NAME)
@Label("Gradle File Journal Read")
@Description("Event that tracks the reading of the Gradle file access journal.")
@Category({"Develocity", "Cache"})
@StackTrace(false)
public class GradleFileJournalReadEvent extends Event {
    public static final String NAME = "com.torronix.develocity.artifactcache.cli.GradleFileJournalRead";

    // Recorded under the field name "found" rather than the Java name, and starts false, so a
    // missing journal needs no assignment.
    @Name("found")
    @Label("Found Journal")
    public boolean journalFound = false;

    // -1 here and in entryCount marks a value never set, which keeps it distinct from a real empty
    // journal of size 0 or 0 entries; @DataAmount shows the size as bytes.
    @Name("fileSize")
    @Label("File Size")
    @DataAmount
    public long fileSize = -1;

    @Name("entryCount")
    @Label("Entry Count")
    public int entryCount = -1;

    @Name("errorMessage")
    @Label("Error Message")
    public String errorMessage = null;

}
