/*
 * Turns digest bytes into cache keys: the shared Base32 encoder uses line length zero for one
 * unbroken line, then padding is removed and the result is lowercased in the root locale.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

/**
 * Encodes hashes into cache keys of readable characters.
 */
public final class KeyEncoder {

    private KeyEncoder() {
    }

    private static final Base32 ENCODER = Base32.builder().setLineLength(0).get();

    /**
     * Encodes a binary hash into a readable cache key: base32 without padding, lowercased.
     */
    public static String encode(byte[] digest) {
        return ENCODER.encodeToString(digest)
            .replace("=", "")
            .toLowerCase(Locale.ROOT);
    }

}
