/*
 * Options an uploaded artifact carries. The identity, when present, is sent as the entry-identity
 * header and makes content walks with different identities unequal.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Optional;

public record ArtifactOptions(Optional<String> identityHeader) {
}
