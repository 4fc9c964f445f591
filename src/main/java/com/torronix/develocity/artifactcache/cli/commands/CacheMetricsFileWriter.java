/*
 * Writes the figures of a restore run as JSON to the file named by --cache-metrics-file, when that
 * option is set. A failed write is only a warning.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.cli.DevelocityServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.json.Json;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;

class CacheMetricsFileWriter {

    private final ConsoleLogger consoleLogger;

    CacheMetricsFileWriter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    void write(RunMetrics.CacheRunMetrics metrics, DevelocityServerOptions serverOptions) {
        if (serverOptions.cacheMetricsFile == null) {
            return;
        }
        try {
            Json.mapper().writerWithDefaultPrettyPrinter().writeValue(serverOptions.cacheMetricsFile.toFile(), metrics);
        } catch (IOException e) {
            consoleLogger.warn("Failed to write the cache metrics file '%s': %s", serverOptions.cacheMetricsFile, e.getMessage());
        }
    }
}
