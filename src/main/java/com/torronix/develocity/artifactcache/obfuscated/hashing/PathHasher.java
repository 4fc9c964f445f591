/*
 * 64-bit hash of a path string, as written to the pip file journals: FNV-1a over the UTF-8 bytes.
 */
package com.torronix.develocity.artifactcache.obfuscated.hashing;

import java.nio.charset.StandardCharsets;

public final class PathHasher {

    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private PathHasher() {
    }

    public static long hash(String path) {
        long hash = FNV_OFFSET_BASIS;
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= FNV_PRIME;
        }
        return hash;
    }

}
