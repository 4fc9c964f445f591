/*
 * The figures of one restore run: images and cache entries by outcome, bytes, wall-clock time and
 * the Docker load, taken from the restore session (or all zero with the failure title when the
 * run stopped). The JFR metrics events are built with the figures and committed on request.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService.RestoreSession.RestoreStatus;
import com.torronix.develocity.artifactcache.obfuscated.content.EntryType;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreContentTypeMetricsEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreMetricsEvent;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import jdk.jfr.Event;

/**
 * Only a namespace for the metric records; the private constructor keeps it from being
 * instantiated.
 */
final class RunMetrics {

    private RunMetrics() {
    }

    /**
     * loadedSizeInBytes is a boxed Long, so it can be null when no loaded size is known.
     */
    record DockerLoadMetrics(int loadedImagesCount, int skippedImagesCount, long durationInMillis, @Nullable Long loadedSizeInBytes) {
    }

    record CacheRunMetrics(
        long wallClockDurationInMillis,
        long restoredImagesCount,
        long notFoundImagesCount,
        long failedImagesCount,
        long restoredArtifactsCount,
        long notFoundArtifactsCount,
        long skippedArtifactsCount,
        long failedArtifactsCount,
        long restoredArtifactSizeInBytes,
        @Nullable String usedImageName,
        @Nullable String failure,
        @Nullable DockerLoadMetrics dockerLoadMetrics,
        @JsonIgnore List<Event> metricsEvents
    ) {

        /**
         * Sums the image outcomes: 1 restored, 1 not found and 0 failed give 2.
         */
        long imagesCount() {
            return restoredImagesCount + notFoundImagesCount + failedImagesCount;
        }

        /**
         * Skipped entries count here, though there is no skipped image count. For example, 5
         * restored, 2 not found, 1 skipped and 0 failed give 8.
         */
        long artifactsCount() {
            return restoredArtifactsCount + notFoundArtifactsCount + skippedArtifactsCount + failedArtifactsCount;
        }

        /**
         * Adds images and cache entries, so the two examples above give 10 operations.
         */
        long operationsCount() {
            return imagesCount() + artifactsCount();
        }

        /**
         * Cache entries are those of the artifact and setup caches; image entries are counted
         * apart. The Docker load time adds to the wall-clock time.
         */
        static CacheRunMetrics cacheMetricsForSuccess(RestoreSession result, ArtifactCacheConfig cacheFeatures, Path homeDir, @Nullable DockerLoadMetrics dockerLoadMetrics) {
            // A summary event per kind of cache is added only for the caches enabled in
            // cacheFeatures. With both disabled, only the per-content-type events below are
            // collected.
            List<Event> events = new ArrayList<>();
            if (cacheFeatures.isArtifactCacheEnabled()) {
                events.add(typeEvent(result, EntryType.ARTIFACT_CACHE_ENTRY, "artifact-cache"));
            }
            if (cacheFeatures.isSetupCacheEnabled()) {
                events.add(typeEvent(result, EntryType.SETUP_CACHE_ENTRY, "setup-cache"));
            }
            // Adds one event per artifact id the session reports. Its content type is the id's
            // string form.
            result.getArtifactIds().forEach(artifactId -> {
                RestoreContentTypeMetricsEvent event = new RestoreContentTypeMetricsEvent();
                event.contentType = String.valueOf(artifactId);
                event.restoredArtifactsCount = result.countById(artifactId, RestoreStatus.RESTORED);
                event.notFoundArtifactsCount = result.countById(artifactId, RestoreStatus.NOT_FOUND);
                event.skippedArtifactsCount = result.countById(artifactId, RestoreStatus.SKIPPED);
                event.failedArtifactsCount = result.countById(artifactId, RestoreStatus.FAILED);
                // The total is the sum of the four statuses, e.g. 4 + 1 + 0 + 2 = 7.
                event.artifactsCount = event.restoredArtifactsCount + event.notFoundArtifactsCount + event.skippedArtifactsCount + event.failedArtifactsCount;
                event.restoredArtifactsData = result.bytesById(artifactId, RestoreStatus.RESTORED);
                event.serialDuration = result.durationById(artifactId).toMillis();
                events.add(event);
            });
            // The wall-clock time adds the Docker load time when there is one: a 1200 ms session
            // plus a 300 ms load gives 1500.
            return new CacheRunMetrics(
                result.getDuration().toMillis() + (dockerLoadMetrics == null ? 0 : dockerLoadMetrics.durationInMillis()),
                result.countByKey(EntryType.IMAGE_ENTRY, RestoreStatus.RESTORED),
                result.countByKey(EntryType.IMAGE_ENTRY, RestoreStatus.NOT_FOUND),
                result.countByKey(EntryType.IMAGE_ENTRY, RestoreStatus.FAILED),
                countEntries(result, RestoreStatus.RESTORED),
                countEntries(result, RestoreStatus.NOT_FOUND),
                countEntries(result, RestoreStatus.SKIPPED),
                countEntries(result, RestoreStatus.FAILED),
                result.getBytes(),
                result.getMatchedKey().orElse(null),
                result.getFailureMessage().orElse(null),
                dockerLoadMetrics,
                events);
        }

        /**
         * A stopped run records zeros, no image name, no Docker load and no events. Only the
         * failure title carries information.
         */
        static CacheRunMetrics cacheMetricsForError(String stopExceptionTitle, @Nullable ArtifactCacheConfig cacheFeatures) {
            return new CacheRunMetrics(0, 0, 0, 0, 0, 0, 0, 0, 0, null, stopExceptionTitle, null, List.of());
        }

        void maybeCommitMetricsEvents() {
            // Commits only those events that JFR reports as worth recording, through shouldCommit.
            // An error result has no events, so nothing is committed.
            metricsEvents.stream().filter(Event::shouldCommit).forEach(Event::commit);
        }

        private static long countEntries(RestoreSession result, RestoreStatus status) {
            // Counts only artifact-cache and setup-cache entries, leaving out image entries. For
            // example, 3 artifact entries plus 2 setup entries restored give 5.
            return Stream.of(EntryType.ARTIFACT_CACHE_ENTRY, EntryType.SETUP_CACHE_ENTRY)
                .mapToLong(entryType -> result.countByKey(entryType, status))
                .sum();
        }

        private static RestoreMetricsEvent typeEvent(RestoreSession result, EntryType entryType, String type) {
            RestoreMetricsEvent event = new RestoreMetricsEvent();
            event.type = type;
            event.restoredArtifactsCount = result.countByKey(entryType, RestoreStatus.RESTORED);
            event.notFoundArtifactsCount = result.countByKey(entryType, RestoreStatus.NOT_FOUND);
            event.skippedArtifactsCount = result.countByKey(entryType, RestoreStatus.SKIPPED);
            event.failedArtifactsCount = result.countByKey(entryType, RestoreStatus.FAILED);
            // As in the per-id events, the total is the sum of the four status counts. The
            // restored bytes and the serial duration come from the same entry type.
            event.artifactsCount = event.restoredArtifactsCount + event.notFoundArtifactsCount + event.skippedArtifactsCount + event.failedArtifactsCount;
            event.restoredArtifactsData = result.bytesByKey(entryType, RestoreStatus.RESTORED);
            event.serialDuration = result.durationByKey(entryType).toMillis();
            return event;
        }
    }
}
