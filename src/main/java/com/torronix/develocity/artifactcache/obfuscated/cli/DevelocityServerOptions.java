/*
 * Holds the command-line options for reaching a remote server or edge endpoint, checks them and
 * records them as a redacted event. validate requires exactly one of --dv-server and --dv-edge and
 * confirms that the chosen one parses. Parsing goes through getServerAddress or getEdgeAddress,
 * which keep the parsed address in private fields, so validation and later callers share one
 * parsed value. saveSettings copies the options into an EdgeOptionsEvent, passing paths and URLs
 * through the redactor, but only when that event is enabled.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.validation.OptionValidator;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.net.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;

import java.nio.file.Path;

import picocli.CommandLine.Option;

public class DevelocityServerOptions {

    /**
     * Filled lazily by getServerAddress; it stays null while dvServer is null, or until the first
     * parse succeeds.
     */
    @Nullable
    private ServerAddress cachedServerAddress;
    @Nullable
    private ServerAddress cachedEdgeAddress;

    @Option(
            names = "--local-cache-directory",
            paramLabel = "<path>",
            hidden = true,
            description = "Location of the local directory representing the remote Edge storage. Used for testing."
    )
    @Nullable
    public Path localCacheDirectory;

    @Option(
            names = "--dv-server",
            paramLabel = "<url>",
            description = "The Develocity server URL"
    )
    @Nullable
    public String dvServer;

    @Option(
            names = "--dv-edge",
            paramLabel = "<url>",
            description = "The Develocity Edge URL. When specified, the CLI connects directly to this Edge instead of automatically discovering the user's preferred Edge location."
    )
    @Nullable
    public String dvEdge;

    @Option(
            names = "--allow-untrusted-server",
            description = "Set to 'true' to allow an untrusted SSL communication"
    )
    public boolean allowUntrustedServer;

    @Option(
            names = "--cache-metrics-file",
            paramLabel = "< file>",
            description = "If set, stores cache metrics to this file."
    )
    @Nullable
    public Path cacheMetricsFile;

    /**
     * The checks run in order. The first two together mean exactly one URL is set: if both are
     * null the first check fails, and if both are set the second fails. The parse checks are
     * skipped for an absent URL, and a successful parse fills the matching cache field as a side
     * effect.
     */
    public OptionValidator<DevelocityServerOptions> validate() {
        return
                OptionValidator
                        .of(this)
                        .check(o -> o.dvServer != null || o.dvEdge != null, o -> "Missing required option: either --dv-server or --dv-edge must be specified")
                        .check(o -> o.dvServer == null || o.dvEdge == null, o -> "Both --dv-server and --dv-edge cannot be specified at the same time")
                        .check(o -> o.dvServer == null || canParse(o::getServerAddress), o -> "Unable to parse --dv-server address: " + o.dvServer)
                        .check(o -> o.dvEdge == null || canParse(o::getEdgeAddress), o -> "Unable to parse --dv-edge address: " + o.dvEdge);
    }

    /**
     * Only an IllegalArgumentException counts as a parse failure; any other exception thrown by
     * the parser propagates out of validate.
     */
    private static boolean canParse(Runnable parser) {
        try {
            parser.run();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Nullable
    public ServerAddress getServerAddress() {
        // If parse throws, the assignment never happens and the cache stays null, so the next call
        // parses again and throws again.
        if (dvServer != null && cachedServerAddress == null) {
            cachedServerAddress = ServerAddress.parse(dvServer);
        }
        return cachedServerAddress;
    }

    @Nullable
    public ServerAddress getEdgeAddress() {
        if (dvEdge != null && cachedEdgeAddress == null) {
            cachedEdgeAddress = ServerAddress.parse(dvEdge);
        }
        return cachedEdgeAddress;
    }

    public void saveSettings() {
        var edgeOptionsEvent = new EdgeOptionsEvent();
        // The fields are filled and committed only when the event reports it should commit, so the
        // redaction calls are skipped when recording is off.
        if (edgeOptionsEvent.shouldCommit()) {
            edgeOptionsEvent.localCacheDirectory = SensitiveDataRedactor.redactPath(localCacheDirectory);
            edgeOptionsEvent.dvServer = SensitiveDataRedactor.redactString(dvServer);
            edgeOptionsEvent.dvEdge = SensitiveDataRedactor.redactString(dvEdge);
            edgeOptionsEvent.allowUntrustedServer = allowUntrustedServer;
            edgeOptionsEvent.cacheMetricsFile = SensitiveDataRedactor.redactPath(cacheMetricsFile);
            edgeOptionsEvent.commit();
        }
    }

}
