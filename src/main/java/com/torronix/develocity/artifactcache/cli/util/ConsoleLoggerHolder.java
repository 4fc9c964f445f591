/*
 * Holds a process-wide console logger fixed by the first setLogger call; getLogger returns null
 * before that.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

public final class ConsoleLoggerHolder {

    // can be set at most once
    private static volatile @Nullable ConsoleLogger logger;

    public static void setLogger(ConsoleLogger logger) {
        if (ConsoleLoggerHolder.logger == null) {
            // Double-checked: the volatile read skips locking once a logger is set, and the second
            // check under the lock stops two racing callers from both assigning.
            synchronized (ConsoleLoggerHolder.class) {
                if (ConsoleLoggerHolder.logger == null) {
                    ConsoleLoggerHolder.logger = logger;
                }
            }
        }
    }

    @Nullable
    public static ConsoleLogger getLogger() {
        return logger;
    }

}
