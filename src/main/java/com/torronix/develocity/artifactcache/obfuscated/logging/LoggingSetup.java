/*
 * Initializes logging from the reporting options: DEBUG level when verbose is set and the
 * initializer's default level otherwise. The log path is an artifact-cache entry under the
 * reporting directory, so a reporting directory "reports" gives "reports/artifact-cache".
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.logging.init.LoggingInitializer;

import java.nio.file.Path;

import org.apache.logging.log4j.Level;

public class LoggingSetup {
    public static void configure(ReportingOptions reportingOptions) {
        configureLogging(reportingOptions.getReportingDirectory(), reportingOptions.verbose);
    }

    private static void configureLogging(Path reportingDirectory, boolean verbose) {
        LoggingInitializer.initialize(init -> {
            if (verbose) {
                init.setLevel(Level.DEBUG);
            } else {
                init.useDefaultLevel();
            }
            init.setLogPath(reportingDirectory.resolve("artifact-cache"));
        });
    }
}
