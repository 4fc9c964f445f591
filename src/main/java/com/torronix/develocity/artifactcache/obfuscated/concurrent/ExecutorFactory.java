/*
 * Creates the thread pools used for background work. Every pool gets daemon threads with numbered
 * names, so a pool that is never shut down does not keep the JVM alive and its threads can be told
 * apart in thread dumps and profiles.
 */
package com.torronix.develocity.artifactcache.obfuscated.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * A pool of a fixed number of threads.
     *
     * @param threads    the number of threads, at least one
     * @param nameFormat the thread name, with {@code %d} replaced by the thread's number, e.g. {@code docker-load-%d}
     */
    public static ExecutorService newThreadPool(int threads, String nameFormat) {
        return Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
            .setNameFormat(nameFormat)
            .setDaemon(true)
            .build());
    }
}
