/*
 * A time budget for docker load, shared by the workers of one load call. It is fixed when
 * created and counts down from then on, in whole seconds; once it reaches zero no further image
 * is handed to the daemon.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.time.Duration;

/**
 * A load budget that started when it was created and ends {@code seconds} later.
 */
public final class LoadBudget {

    private final long seconds;
    private final long deadlineNanos;

    private LoadBudget(long seconds) {
        this.seconds = seconds;
        this.deadlineNanos = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
    }

    /**
     * A budget of {@code budget}, rounded down to whole seconds; a negative one is spent already.
     */
    public static LoadBudget of(Duration budget) {
        return new LoadBudget(Math.max(0, budget.toSeconds()));
    }

    /**
     * The whole budget in seconds.
     */
    public long seconds() {
        return seconds;
    }

    /**
     * The whole seconds left, 0 once the budget is spent; safe to call from several threads.
     */
    public long remaining() {
        return Math.max(0, Duration.ofNanos(deadlineNanos - System.nanoTime()).toSeconds());
    }
}
