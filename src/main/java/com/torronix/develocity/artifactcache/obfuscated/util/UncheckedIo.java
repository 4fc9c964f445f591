/*
 * Runs file-system work that throws IOException from places that cannot declare it, such as
 * lambdas and streams, rethrowing any IOException as UncheckedIOException.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class UncheckedIo {

    private UncheckedIo() {
    }

    /** Work without a result; an expression lambda that returns a value also fits. */
    @FunctionalInterface
    public interface IoRunnable {
        void run() throws IOException;
    }

    /** Work with a result. */
    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }

    public static void run(IoRunnable action) {
        try {
            action.run();
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    public static <T> T get(IoSupplier<T> action) {
        try {
            return action.get();
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    /** Wraps the exception, keeping its message, so callers can {@code throw} the result. */
    public static UncheckedIOException unchecked(IOException e) {
        return new UncheckedIOException(e.getMessage(), e);
    }
}
