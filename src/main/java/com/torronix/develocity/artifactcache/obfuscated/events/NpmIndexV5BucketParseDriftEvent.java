/*
 * JFR event for an npm index bucket file that yielded no parseable entries, carrying the file's
 * name, its size and how many lines were inspected.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Fired when a cacache index-v5 bucket file produces zero structurally parseable entries; signals possible cacache format drift.")
@Label("Npm Cacache Bucket Parse Drift")
@Name(NpmIndexV5BucketParseDriftEvent.EVENT_NAME)
@StackTrace(false)
public class NpmIndexV5BucketParseDriftEvent extends Event {
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmIndexV5BucketParseDrift";

  @Name("fileName")
  @Label("File Name")
  @Nullable
  public String fileName = null;

  // -1 in either numeric field means the value was never set, distinct from an empty file or zero
  // inspected lines.
  @Name("fileSizeBytes")
  @Label("File Size Bytes")
  public long fileSizeBytes = -1;

  @Name("linesInspected")
  @Label("Lines Inspected")
  public int linesInspected = -1;
}
