/*
 * Tells the user where a restore put its content: after a success, the image that matched and each
 * target directory; after a failure, the reason and the targets that were left as they were.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTarget;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;

import java.util.Collection;

class RestoreReporter {

    private final ConsoleLogger consoleLogger;

    RestoreReporter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    void reportSuccess(RunMetrics.CacheRunMetrics metrics, RestoreCommand.RestoreContext context, Collection<RestoreTarget> restoreTargets) {
        // When no image matched, nothing was restored into the targets; the command warns about it
        // on its own.
        if (context.matchedKey().isEmpty()) {
            return;
        }
        consoleLogger.info("Restored image %s (CLI version %s)",
            context.imageNames().mapImageName(context.matchedKey().get()), context.version().orElse("unknown"));
        restoreTargets.forEach(target -> consoleLogger.info("- %s: %s",
            target.getContentRoot().getType().getDirName(), target.getContentRoot().getPath()));
    }

    void reportFailure(String stopExceptionTitle, @Nullable ArtifactCacheConfig cacheFeatures, RestoreCommand.RestoreContext context, Collection<RestoreTarget> restoreTargets) {
        consoleLogger.warn("Restore failed: %s (CLI version %s)", stopExceptionTitle, context.version().orElse("unknown"));
        restoreTargets.forEach(target -> consoleLogger.warn("- %s was not restored: %s",
            target.getContentRoot().getType().getDirName(), target.getContentRoot().getPath()));
    }
}
