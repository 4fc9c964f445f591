/*
 * JFR event recording one read of an npm file access journal: the journal type, file name, number
 * of entries read and an optional error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/// Event that tracks the reading of an npm file access journal.
@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of an npm file access journal.")
@Label("Npm File Journal Read")
@Name(NpmFileJournalReadEvent.EVENT_NAME)
@StackTrace(false)
public class NpmFileJournalReadEvent extends Event {

  // Used as the @Name value, so recordings identify the event by this string rather than by the
  // class name.
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmFileJournalRead";

  @Name("journalType")
  @Label("Journal Type")
  @Nullable
  public String journalType = null;

  @Name("fileName")
  @Label("File Name")
  @Nullable
  public String fileName = null;

  // -1 marks a count that was never set, keeping it apart from a journal with zero entries.
  @Name("entryCount")
  @Label("Entry Count")
  public int entryCount = -1;

  @Name("errorMessage")
  @Label("Error Message")
  @Nullable
  public String errorMessage = null;
}
