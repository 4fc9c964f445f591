/*
 * Keeps the time budget of one command: --timeout sets the budget and mark records when it starts,
 * so remaining tells how much of it is left. fromEnvironment gives the clock used for time-based
 * cache decisions: the system clock, or a clock fixed at the instant in
 * DEVELOCITY_ARTIFACT_CACHE_INTERNAL_CURRENT_TIME (ISO-8601) when that variable is set.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.enterprise.cli.CommandContext;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import picocli.CommandLine.Option;

public class Clocks {

    public static final String CURRENT_TIME_ENV = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_CURRENT_TIME";

    @Option(
            names = "--timeout",
            paramLabel = "<duration>",
            defaultValue = "PT10M",
            description = "Maximum duration of the command in ISO-8601 format (default: '${DEFAULT-VALUE}')"
    )
    public Duration timeout;

    private long markNanos = System.nanoTime();

    public void mark() {
        markNanos = System.nanoTime();
    }

    public Duration remaining() {
        return timeout.minusNanos(System.nanoTime() - markNanos);
    }

    public static Clock fromEnvironment(CommandContext context) {
        String currentTime = context.environment.get(CURRENT_TIME_ENV);
        return currentTime == null ? Clock.systemUTC() : Clock.fixed(Instant.parse(currentTime), ZoneOffset.UTC);
    }
}
