/*
 * JFR event counting the pip content entries that were not found and those that failed when a
 * partial image stored earlier was restored.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/// Emitted when a prior store wrote a partial pip image, so some content entries were missing or failed
/// on restore.
@Category({"Develocity", "Cache"})
@Description("Event that records when a prior store wrote a partial pip image, so some content entries were missing or failed on restore.")
@Label("Pip Partial Restore")
@Name(PipPartialRestoreEvent.EVENT_NAME)
@StackTrace(false)
public class PipPartialRestoreEvent extends Event {
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.PipPartialRestore";

  // Neither count has an initializer, so an event committed without setting them reports 0.
  @Name("notFoundContentEntries")
  @Label("Not Found Content Entries")
  @Description("Number of pip content entries not found during restore.")
  public long notFoundContentEntries;

  // Kept apart from the not-found count, so 2 missing entries and 1 failed entry record 2 and 1.
  @Name("failedContentEntries")
  @Label("Failed Content Entries")
  @Description("Number of pip content entries that failed during restore.")
  public long failedContentEntries;
}
