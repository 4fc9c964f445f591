/*
 * Helpers for the futures returned by cache operations.
 */
package com.torronix.develocity.artifactcache.obfuscated.concurrent;

import java.util.concurrent.CompletableFuture;

public final class CacheUtils {

    private CacheUtils() {
    }

    /** A future already completed exceptionally with the given failure. */
    public static <T> CompletableFuture<T> failedFuture(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }
}
