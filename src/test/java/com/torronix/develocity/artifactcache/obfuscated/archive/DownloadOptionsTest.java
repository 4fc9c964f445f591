/*
 * Exercises DownloadOptions.describe under a fixed clock. It is present when a cached group is due
 * for refresh and empty otherwise, for a one-month period and for absolute and percentage growth
 * limits.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.manifest.EntryMetadata;
import com.torronix.enterprise.java.storage.StorageSize;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The refresh rules that decide whether a cached group is restored or left to be rebuilt.
 */
class DownloadOptionsTest {

    private static final Instant JANUARY_31 = Instant.parse("2026-01-31T10:00:00Z");

    @Test
    void periodRefreshIsDueFromTheCalendarEndOfThePeriod() {
        // P1M after January 31st is February 28th, not March 3rd.
        Instant end = Instant.parse("2026-02-28T10:00:00Z");
        EntryMetadata.Stats stats = new EntryMetadata.Stats(JANUARY_31, -1, 1, 1);
        // One second before the end nothing is due; at the end itself refresh is due, so the
        // boundary counts as reached.
        assertFalse(options(end.minusSeconds(1), null, null).describe(stats).isPresent());
        assertTrue(options(end, null, null).describe(stats).isPresent());
    }

    @Test
    void sizeRefreshNeedsGrowthBeyondTheLimitFromAKnownInceptionSize() {
        DownloadOptions delta = options(JANUARY_31, StorageSize.ofBytes(100), null);
        // Growing from 1000 to 1100 is exactly 100 bytes, within the limit; 1101 exceeds it.
        assertFalse(delta.describe(stats(1000), 1100).isPresent());
        assertTrue(delta.describe(stats(1000), 1101).isPresent());
        // An inception size of -1 turns the size rule off however large the current size is.
        assertFalse(delta.describe(stats(-1), 1_000_000).isPresent());

        DownloadOptions percent = options(JANUARY_31, null, 50.0);
        // 50% of 200 is 100, so 300 is the largest size that passes and 301 triggers.
        assertFalse(percent.describe(stats(200), 300).isPresent());
        assertTrue(percent.describe(stats(200), 301).isPresent());
        // A zero inception size also leaves the percentage rule off.
        assertFalse(percent.describe(stats(0), 1_000_000).isPresent());
    }

    private static EntryMetadata.Stats stats(long inceptionSize) {
        return new EntryMetadata.Stats(JANUARY_31, inceptionSize, 1, 1);
    }

    private static DownloadOptions options(Instant now, StorageSize delta, Double percent) {
        return DownloadOptions.create(null, Period.ofMonths(1), delta, percent, false, Clock.fixed(now, ZoneOffset.UTC));
    }
}
