/*
 * Shared base of the cache subcommands. It holds what a command reads from its process (the
 * environment), the reporting, server and timeout options, and the steps every command runs
 * through: logging settings, the console logger, the cache service for --dv-edge, the Edge that
 * --dv-server locates or a local cache directory, a time budget and a stop handler. A stop reports
 * the failure to the command, prints it and makes the command exit with 1.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.UserFacingException;
import com.torronix.develocity.artifactcache.cli.util.Clocks;
import com.torronix.develocity.artifactcache.cli.util.ConsoleLoggerHolder;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheRequestOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.DevelocityServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.develocity.artifactcache.obfuscated.common.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.config.Autodetect;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.endpoint.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeLocatorEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.JfrProfiler;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.logging.LoggingSetup;
import com.torronix.develocity.artifactcache.obfuscated.net.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.text.Plurals;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerifier;
import com.torronix.develocity.artifactcache.obfuscated.validation.OptionValidator;
import com.torronix.enterprise.cli.CliConsole;
import com.torronix.enterprise.cli.CommandContext;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;

import picocli.CommandLine;

public abstract class BaseCacheCommand implements Callable<Integer> {

    public static final String ACCESS_KEY_ENV = "DEVELOCITY_ACCESS_KEY";

    /** Relative to --dv-server, answers the preferred Edge location of the access key's user. */
    private static final String PREFERRED_EDGE_PATH = "/edge-location/preferred";

    protected final CommandContext commandContext = CommandContext.fromProcess();

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @CommandLine.Mixin
    protected ReportingOptions reportingOptions = new ReportingOptions(commandContext);

    @CommandLine.Mixin
    protected DevelocityServerOptions serverOptions = new DevelocityServerOptions();

    @CommandLine.Mixin
    protected Clocks clock = new Clocks();

    protected final Settings settings = new Settings();

    protected final Autodetect autodetect = new Autodetect(true);

    private volatile boolean stopped;

    protected abstract void execute();

    @Override
    public Integer call() {
        try {
            execute();
        } finally {
            // Writes the recording the command started, without the events it leaves out.
            JfrProfiler.stop();
        }
        return stopped ? 1 : 0;
    }

    /**
     * The base log level (DEBUG with --verbose), valid only when the server options are.
     */
    protected OptionValidator<LoggingSettings> loggingSettings() {
        return OptionValidator.of(new LoggingSettings(reportingOptions.verbose ? Level.DEBUG : Level.INFO))
            .include(serverOptions.validate(), (logging, server) -> { });
    }

    protected ConsoleLogger createConsoleLogger() {
        ConsoleLogger consoleLogger = new ConsoleLogger(CliConsole.of(commandContext), reportingOptions.verbose);
        ConsoleLoggerHolder.setLogger(consoleLogger);
        return consoleLogger;
    }

    /**
     * A local cache directory wins over a remote Edge; the Edge needs an access key for its host.
     */
    protected ArtifactCacheService createCache(ConsoleLogger consoleLogger) {
        CacheRequestOptions requestOptions = CacheRequestOptions.fromEnvironment(commandContext.environment);
        if (serverOptions.localCacheDirectory != null) {
            return ArtifactCacheService.createLocal(serverOptions.localCacheDirectory, requestOptions, consoleLogger, Clocks.fromEnvironment(commandContext));
        }
        ServerAddress edge = serverOptions.getEdgeAddress();
        ServerAddress server = serverOptions.getServerAddress();
        // Without --dv-edge the key is the one for the --dv-server host, which locates the Edge.
        ServerAddress keyHost = edge != null ? edge : server;
        String accessKey = accessKey(keyHost.getHostName())
            .orElseThrow(() -> UserFacingException.accessKeyMissing(keyHost.getHostName()));
        EdgeLocation edgeLocation = edge != null
            ? new EdgeLocation(new CacheEndpoint(edge.getAddress()), new EdgeLocation.Details(edge.getHostName()))
            : locateEdge(server, accessKey);
        EdgeLocatorEvent locatorEvent = new EdgeLocatorEvent();
        if (locatorEvent.shouldCommit()) {
            locatorEvent.dvAddress = SensitiveDataRedactor.redactString(server == null ? null : server.toString());
            locatorEvent.edgeAddress = SensitiveDataRedactor.redactString(edgeLocation.endpoint().uri.toString());
            locatorEvent.commit();
        }
        return ArtifactCacheService.createRemote(edgeLocation, accessKey, requestOptions, TokenVerifier.create(),
            consoleLogger, Clocks.fromEnvironment(commandContext), serverOptions.allowUntrustedServer);
    }

    /**
     * Asks the Develocity server for the preferred Edge location of the access key's user. The
     * answer names the Edge and its URL, e.g. {"name": "edge-1", "url": "https://edge-1.example"},
     * and holds neither when the user has no preferred location.
     */
    private EdgeLocation locateEdge(ServerAddress server, String accessKey) {
        PreferredEdge preferred;
        ServerAddress edge;
        try {
            AggregatedHttpResponse response = WebClient.builder(server.getAddress())
                .factory(serverOptions.allowUntrustedServer ? ClientFactory.insecure() : ClientFactory.ofDefault())
                .addHeader("Authorization", "Bearer " + accessKey)
                .build()
                .get(PREFERRED_EDGE_PATH)
                .aggregate()
                .join();
            if (response.status().code() != 200) {
                throw new ArtifactCacheException("HTTP " + response.status());
            }
            preferred = JsonMapper.parse(response.contentUtf8(), PreferredEdge.class);
            edge = preferred.url() == null ? null : ServerAddress.parse(preferred.url());
        } catch (RuntimeException e) {
            throw UserFacingException.connectionFailed(server, ExceptionUtils.getRootCause(e));
        }
        if (edge == null) {
            throw UserFacingException.edgeLocationMissing();
        }
        return new EdgeLocation(new CacheEndpoint(edge.getAddress()), new EdgeLocation.Details(preferred.name()));
    }

    /**
     * DEVELOCITY_ACCESS_KEY holds "host=key" pairs separated by ';'; without a key there for the
     * host, the "host=key" lines of ~/.develocity/keys.properties are read.
     */
    private Optional<String> accessKey(String hostName) {
        return Arrays.stream(commandContext.environment.getOrDefault(ACCESS_KEY_ENV, "").split(";"))
            .map(pair -> pair.trim().split("=", 2))
            .filter(pair -> pair.length == 2 && pair[0].equals(hostName) && !pair[1].isEmpty())
            .map(pair -> pair[1])
            .findFirst()
            .or(() -> storedAccessKey(hostName));
    }

    private Optional<String> storedAccessKey(String hostName) {
        Path keysFile = commandContext.homeDir.resolve(".develocity").resolve("keys.properties");
        if (!Files.isRegularFile(keysFile)) {
            return Optional.empty();
        }
        Properties keys = new Properties();
        try (Reader reader = Files.newBufferedReader(keysFile)) {
            keys.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Optional.ofNullable(keys.getProperty(hostName)).filter(key -> !key.isEmpty());
    }

    /**
     * Runs the action; on a failure it hands the reason to onStop, prints it and returns empty.
     */
    protected <T> Optional<T> handleStop(Supplier<Optional<T>> action, Consumer<StopReason> onStop) {
        try {
            return action.get();
        } catch (RuntimeException e) {
            StopReason stopReason = StopReason.from(e);
            stopped = true;
            onStop.accept(stopReason);
            commandContext.err.println(stopReason.detailedMessage());
            return Optional.empty();
        }
    }

    /**
     * Runs the action within what is left of --timeout; when it runs out, onTimeout is called and
     * the action is interrupted.
     */
    protected <T> T withTimeout(Supplier<T> action, Runnable onTimeout) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(action::get);
        try {
            return future.get(clock.remaining().toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            onTimeout.run();
            future.cancel(true);
            throw UserFacingException.timeoutError(spec.name(), clock.timeout, e);
        } catch (ExecutionException e) {
            throw ArtifactCacheException.from(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ArtifactCacheException.from(e);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * A count followed by its noun, as two format arguments: "1 image", "2 images".
     */
    protected static Stream<Object> pluralize(long count, String singular) {
        return pluralize(count, singular, singular + "s");
    }

    protected static Stream<Object> pluralize(long count, String singular, String plural) {
        return Stream.of(count, Plurals.select(count, singular, plural));
    }

    /**
     * Warns when no image matched or when the session ended with a failure.
     */
    protected static void reportRestoreOutcome(ConsoleLogger consoleLogger, ArtifactCacheService.RestoreSession result) {
        if (result.getMatchedKey().isEmpty()) {
            consoleLogger.warn("No cache image was found for the given image names");
        }
        result.getFailureMessage().ifPresent(message -> consoleLogger.warn("Restore failure: %s", message));
    }

    protected record LoggingSettings(Level logLevel) {
    }

    /**
     * The server's answer naming the preferred Edge location; both are null when none is set.
     */
    private record PreferredEdge(@Nullable String name, @Nullable String url) {
    }

    /**
     * The title names the failure; the detailed message adds what the user can do about it.
     */
    protected record StopReason(String title, String detailedMessage) {

        static StopReason from(Throwable failure) {
            Throwable cause = Exceptions.unwrap(failure);
            if (cause instanceof ArtifactCacheException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof UserFacingException userFacing) {
                return new StopReason(userFacing.getSummary(), userFacing.getMessage());
            }
            String message = String.valueOf(cause.getMessage());
            return new StopReason(message, message);
        }
    }

    /**
     * Settings prepared before the command's work: the server options are recorded, logging is
     * set up from the reporting options, and the cache metrics file is taken from the server
     * options.
     */
    protected final class Settings {

        final DevelocityServerOptions serverOptions = BaseCacheCommand.this.serverOptions;

        void prepare() {
            serverOptions.saveSettings();
            LoggingSetup.configure(reportingOptions);
        }
    }
}
