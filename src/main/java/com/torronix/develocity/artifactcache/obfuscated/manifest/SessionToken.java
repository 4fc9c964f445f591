/*
 * Jackson-bound record carrying a token string and a StorageSpec. Unknown JSON properties are
 * skipped, so they do not cause deserialization to fail. The explicit accessors return the same
 * fields as the generated ones and add @Nullable, so callers must expect either value to be null.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.storage.StorageSpec;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.obfuscation.KeepRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
@KeepRecord
public record SessionToken(
    @Nullable String token,
    @Nullable StorageSpec handshake
) {

    @Nullable
    public String token() {
        return token;
    }

    @Nullable
    public StorageSpec handshake() {
        return handshake;
    }

}
