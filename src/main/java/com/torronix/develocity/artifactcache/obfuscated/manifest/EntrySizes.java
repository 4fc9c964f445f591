/*
 * Record wrapping a map from String to Long sizes, stored as the caller passed it without a copy.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.archive.Described;
import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

@KeepRecord
public record EntrySizes(Map<String, Long> entrySizes) implements Described {

}
