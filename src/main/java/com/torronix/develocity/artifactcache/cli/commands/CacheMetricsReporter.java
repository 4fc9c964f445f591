/*
 * Logs, at debug level, what a restore session did for each kind of content: entries restored,
 * not found and failed, bytes and time, stamped with the time of the summary and the Edge used.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService.RestoreSession.RestoreStatus;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTargets;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Instant;
import java.util.Optional;

class CacheMetricsReporter {

    private final ConsoleLogger consoleLogger;

    CacheMetricsReporter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    void report(RestoreSession result, Optional<EdgeLocation> edgeLocation, RestoreTargets restoreTargets, Instant now) {
        consoleLogger.debug("Restore summary at %s from %s into %s targets:", now,
            edgeLocation.map(location -> location.getDetails().getName()).orElse("local cache"), restoreTargets.getTargets().size());
        result.getArtifactIds().forEach(artifactId -> consoleLogger.debug("- %s: %s restored (%s), %s not found, %s failed in %s ms",
            artifactId,
            result.countById(artifactId, RestoreStatus.RESTORED),
            StorageSize.ofBytes(result.bytesById(artifactId, RestoreStatus.RESTORED)),
            result.countById(artifactId, RestoreStatus.NOT_FOUND),
            result.countById(artifactId, RestoreStatus.FAILED),
            result.durationById(artifactId).toMillis()));
    }
}
