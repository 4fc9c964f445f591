/*
 * Decides when cached content is refreshed instead of restored. A refresh is due when it was asked
 * for explicitly, when a content type's group has reached the given generation, when its
 * inception date lies at least the given period in the past, or when its current size has grown
 * beyond its inception size by more than a delta or a percentage. The time checks use the clock
 * the options were created with.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntryMetadata;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Clock;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Optional;

public final class DownloadOptions {

    @Nullable
    private final Integer refreshEveryGeneration;
    private final Period refreshEveryPeriod;
    @Nullable
    private final StorageSize refreshOnSizeLimitDelta;
    @Nullable
    private final Double refreshOnSizeLimitPercent;
    private final boolean refreshNow;
    private final Clock clock;

    private DownloadOptions(
        @Nullable Integer refreshEveryGeneration,
        Period refreshEveryPeriod,
        @Nullable StorageSize refreshOnSizeLimitDelta,
        @Nullable Double refreshOnSizeLimitPercent,
        boolean refreshNow,
        Clock clock
    ) {
        this.refreshEveryGeneration = refreshEveryGeneration;
        this.refreshEveryPeriod = refreshEveryPeriod;
        this.refreshOnSizeLimitDelta = refreshOnSizeLimitDelta;
        this.refreshOnSizeLimitPercent = refreshOnSizeLimitPercent;
        this.refreshNow = refreshNow;
        this.clock = clock;
    }

    /**
     * A null generation, delta or percentage turns that check off; the period always applies.
     */
    public static DownloadOptions create(
        @Nullable Integer refreshEveryGeneration,
        Period refreshEveryPeriod,
        @Nullable StorageSize refreshOnSizeLimitDelta,
        @Nullable Double refreshOnSizeLimitPercent,
        boolean refreshNow,
        Clock clock
    ) {
        return new DownloadOptions(refreshEveryGeneration, refreshEveryPeriod, refreshOnSizeLimitDelta, refreshOnSizeLimitPercent, refreshNow, clock);
    }

    /**
     * Whether everything is refreshed, whatever the state of the cached content.
     */
    public boolean isRefreshRequested() {
        return refreshNow;
    }

    /**
     * Whether a size check is configured, so that the current sizes are worth asking for.
     */
    public boolean checksSize() {
        return refreshOnSizeLimitDelta != null || refreshOnSizeLimitPercent != null;
    }

    /**
     * The reason a group with these stats is due for a refresh by generation or age, or empty when
     * it is not.
     */
    public Optional<String> describe(EntryMetadata.Stats stats) {
        // Generations count from 1, so with a limit of 3 the group stored third is the last one
        // restored.
        if (refreshEveryGeneration != null && stats.generation() >= refreshEveryGeneration) {
            return Optional.of("generation %s reached the limit of %s".formatted(stats.generation(), refreshEveryGeneration));
        }
        // A period counts calendar units, so it is added in UTC: P1M after January 31st is the
        // last day of February.
        Instant refreshDate = stats.inceptionDate().atZone(ZoneOffset.UTC).plus(refreshEveryPeriod).toInstant();
        if (!clock.instant().isBefore(refreshDate)) {
            return Optional.of("created on %s, more than %s ago".formatted(stats.inceptionDate(), refreshEveryPeriod));
        }
        return Optional.empty();
    }

    /**
     * Like {@link #describe(EntryMetadata.Stats)}, adding the size checks: the stats hold the size
     * at inception and currentSize the size the group has now. An unknown inception size, -1,
     * never triggers a size refresh.
     */
    public Optional<String> describe(EntryMetadata.Stats stats, long currentSize) {
        Optional<String> reason = describe(stats);
        if (reason.isPresent() || stats.size() < 0) {
            return reason;
        }
        long growth = currentSize - stats.size();
        if (refreshOnSizeLimitDelta != null && growth > refreshOnSizeLimitDelta.getBytes()) {
            return Optional.of("grew by %s since inception, more than %s".formatted(StorageSize.ofBytes(growth), refreshOnSizeLimitDelta));
        }
        // An empty group at inception cannot grow by a percentage.
        if (refreshOnSizeLimitPercent != null && stats.size() > 0 && growth * 100.0 / stats.size() > refreshOnSizeLimitPercent) {
            return Optional.of("grew by %.1f%% since inception, more than %s%%".formatted(growth * 100.0 / stats.size(), refreshOnSizeLimitPercent));
        }
        return Optional.empty();
    }

}
