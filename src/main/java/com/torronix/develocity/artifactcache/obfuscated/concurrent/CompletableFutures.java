/*
 * Helpers for the futures returned by cache operations.
 */
package com.torronix.develocity.artifactcache.obfuscated.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class CompletableFutures {

    private CompletableFutures() {
    }

    /** A future already completed exceptionally with the given failure. */
    public static <T> CompletableFuture<T> failedFuture(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }

    /** Waits for the future and rethrows its failure unchecked. */
    public static <T> T getUnchecked(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            throw new CompletionException(e.getCause());
        }
    }
}
