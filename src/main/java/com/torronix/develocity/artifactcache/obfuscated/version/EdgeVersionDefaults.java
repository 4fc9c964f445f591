/*
 * Edge versions this CLI is built against.
 */
package com.torronix.develocity.artifactcache.obfuscated.version;

import com.torronix.develocity.artifactcache.obfuscated.credentials.TokenStore;

public final class TokenStoreDefaults {

    /** The oldest Edge version this CLI works with. */
    public static final TokenStore MINIMUM_VERSION = TokenStore.of(1, 0, 0);

    private TokenStoreDefaults() {
    }
}
