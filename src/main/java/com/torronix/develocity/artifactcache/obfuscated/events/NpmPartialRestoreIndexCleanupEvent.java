/*
 * JFR event recording a cleanup of the npm index after a restore, with the reason, counts of
 * missing and failed content entries and an optional cleanup error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/// Emitted when the npm index-v5 is cleaned up after a partial content-v2 restore, or when the restore was
/// aborted.
@Category({"Develocity", "CLI"})
@Description("Event that tracks cleanup of npm index-v5 when npm content-v2 restore is partial or the restore was aborted.")
@Label("Npm Partial Restore Index Cleanup")
@Name(NpmPartialRestoreIndexCleanupEvent.EVENT_NAME)
@StackTrace(false)
public class NpmPartialRestoreIndexCleanupEvent extends Event {
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmPartialRestoreIndexCleanup";

  /// `reason` value for the partial content-v2 restore case.
  public static final String REASON_PARTIAL_CONTENT = "partial-content";

  /// `reason` value for an aborted restore.
  public static final String REASON_ABORTED = "aborted";

  // The two REASON_ constants above are the values this field's description names.
  @Nullable
  @Name("reason")
  @Label("Reason")
  @Description("Why the index was cleaned up: 'partial-content' when content-v2 entries were missing or failed, 'aborted' when the restore stopped before completing (e.g. global timeout). The entry counts are only set for 'partial-content'.")
  public String reason;

  // Neither count has an initializer, so an 'aborted' event reports 0 for both unless they are
  // set; missing and failed entries stay separate, so 3 missing and 1 failed record 3 and 1, not a
  // total of 4.
  @Name("notFoundContentEntries")
  @Label("Not Found Content Entries")
  @Description("Number of npm content-v2 entries not found during restore.")
  public long notFoundContentEntries;

  @Name("failedContentEntries")
  @Label("Failed Content Entries")
  @Description("Number of npm content-v2 entries that failed during restore.")
  public long failedContentEntries;

  // Stays null unless a message is assigned.
  @Nullable
  @Name("errorMessage")
  @Label("Error Message")
  @Description("Error message when cleanup fails.")
  public String errorMessage;
}
