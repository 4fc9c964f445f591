/*
 * Handshake verdict the Edge may send with a check-in: a status and an optional reason. Unknown
 * JSON properties are skipped, and either value may be null.
 */
package com.torronix.develocity.artifactcache.obfuscated.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.obfuscation.KeepRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record StorageSpec(
    @Nullable String status,
    @Nullable String reason
) {
}
