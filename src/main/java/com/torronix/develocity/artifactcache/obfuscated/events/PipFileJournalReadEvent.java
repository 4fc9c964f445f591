/*
 * JFR event recording one read of a pip file access journal: the file name, number of entries read
 * and an optional error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/// Event that tracks the reading of a pip file access journal.
@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of a pip file access journal.")
@Label("Pip File Journal Read")
@Name(PipFileJournalReadEvent.EVENT_NAME)
@StackTrace(false)
public class PipFileJournalReadEvent extends Event {

  // This string is the event's recorded name through @Name.
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.PipFileJournalRead";

  @Name("fileName")
  @Label("File Name")
  @Nullable
  public String fileName = null;

  // -1 marks a count that was never set, apart from a journal with zero entries.
  @Name("entryCount")
  @Label("Entry Count")
  public int entryCount = -1;

  @Name("errorMessage")
  @Label("Error Message")
  @Nullable
  public String errorMessage = null;
}
