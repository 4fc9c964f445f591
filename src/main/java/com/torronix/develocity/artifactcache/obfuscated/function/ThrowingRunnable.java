/*
 * A Runnable whose body may throw a checked exception.
 */
package com.torronix.develocity.artifactcache.obfuscated.function;

@FunctionalInterface
public interface ThrowingRunnable {

    void run() throws Exception;
}
