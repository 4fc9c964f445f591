/*
 * Holds the logging and profiling options and works out where reports and recordings go.
 * Sensitive-data recording can be switched on by the flag or by an environment variable from the
 * command context, and JFR profiling by an environment variable alone. getReportingDirectory falls
 * back to a default under the user home, taken from the context's system properties, and creates
 * the directory when it is missing. jfrRecordingPath builds timestamped file names inside that
 * directory.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.JfrProfiler;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.enterprise.cli.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine.Option;

public class ReportingOptions {

    private final CommandContext context;

    @Option(
            names = "--verbose",
            description = "Enable verbose logging for the command."
    )
    public boolean verbose;

    @Option(
            names = "--reporting-directory",
            paramLabel = "<path>",
            description = "Directory to write reports and logs to (default: '<home>/.develocity/artifact-cache/')"
    )
    @Nullable
    public Path reportingDirectory;

    @Option(
            names = "--disable-jfr-profiling",
            description = "Disable JFR profiling. This is useful for debugging issues with JFR profiling.",
            hidden = true
    )
    public boolean disableJfrProfiling;

    @Option(
            names = "--jfr-include-sensitive-data",
            description = "Record file paths, URLs, host names, image names and error messages in the JFR recording " +
                    "in clear text instead of hashed. " +
                    "Can also be enabled by setting DEVELOCITY_ARTIFACT_CACHE_JFR_INCLUDE_SENSITIVE_DATA=true."
    )
    public boolean includeSensitiveData;

    public ReportingOptions(CommandContext context) {
        this.context = context;
    }

    public boolean isIncludeSensitiveData() {
        // A missing variable gives null, which parseBoolean treats as false; only "true", in any
        // letter case, enables it.
        return includeSensitiveData || Boolean.parseBoolean(context.environment.get(SensitiveDataRedactor.INCLUDE_SENSITIVE_DATA_ENV_VAR));
    }

    public boolean isJfrProfilingEnabled() {
        // Profiling is enabled only through the environment; the disableJfrProfiling flag is not
        // consulted here.
        return Boolean.parseBoolean(context.environment.get(JfrProfiler.PROFILE_ENV_VAR));
    }

    public Path jfrRecordingPath(String prefix) {
        // For example, prefix "restore" at millisecond time 1234 gives "restore-1234.jfr". Because
        // this goes through getReportingDirectory, the directory is created first if needed.
        return getReportingDirectory().resolve("%s-%d.jfr".formatted(prefix, System.currentTimeMillis()));
    }

    public Path getReportingDirectory() {
        if (reportingDirectory == null) {
            // The default is stored back into the field, so later calls reuse it instead of
            // rebuilding it.
            reportingDirectory = Path.of(context.systemProperties.getProperty("user.home"), ".develocity", "artifact-cache");
        }
        if (!Files.exists(reportingDirectory)) {
            try {
                // A failure is only reported on the context's error stream; the path is still
                // returned, so later writes into it may fail.
                Files.createDirectories(reportingDirectory);
            } catch (IOException e) {
                context.err.println("Could not create reporting directory: " + reportingDirectory);
                e.printStackTrace(context.err);
            }

        }
        return reportingDirectory;
    }

}
