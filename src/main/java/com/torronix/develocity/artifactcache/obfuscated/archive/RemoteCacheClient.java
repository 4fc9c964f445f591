/*
 * Handles cache traffic with an Edge node over HTTP. It checks in to get a verified token and a
 * cache decision, asks which entries already exist, uploads images and content archives, looks up
 * the latest manifest by key prefix, and streams content downloads into a work directory. Every
 * request goes through one Armeria WebClient, which adds bearer authorization, retry and
 * observation decorators. Each response passes its headers to EdgeVersionTracker, and a 403 or a
 * version failure is stored in one shared terminal-failure slot. Once that slot is filled, every
 * later network operation returns a failed future without sending anything. Each operation begins
 * a telemetry event before sending and commits it once the outcome is known.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.api.ApiLoader;
import com.torronix.develocity.artifactcache.obfuscated.decorate.NetworkObservingClient;
import com.torronix.develocity.artifactcache.obfuscated.decorate.RequestIdClient;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.CompletableFutures;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClassification;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.endpoint.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.events.BatchManifestDownloadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckInEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.DownloadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.NetworkObserver;
import com.torronix.develocity.artifactcache.obfuscated.events.OperationId;
import com.torronix.develocity.artifactcache.obfuscated.events.RemoteBatchPresenceCheckEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.events.UploadEvent;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryPreparer;
import com.torronix.develocity.artifactcache.obfuscated.handshake.ApiVersion;
import com.torronix.develocity.artifactcache.obfuscated.handshake.ClientIdentity;
import com.torronix.develocity.artifactcache.obfuscated.handshake.EdgeRejectionReason;
import com.torronix.develocity.artifactcache.obfuscated.storage.StorageSpec;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.options.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntrySizes;
import com.torronix.develocity.artifactcache.obfuscated.manifest.KeyFilter;
import com.torronix.develocity.artifactcache.obfuscated.manifest.PrefixFilter;
import com.torronix.develocity.artifactcache.obfuscated.manifest.SessionToken;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerificationException;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerifier;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;
import com.torronix.develocity.artifactcache.obfuscated.version.EdgeVersion;
import com.torronix.develocity.artifactcache.obfuscated.version.EdgeVersionDefaults;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestBuilder;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An implementation of CacheOperations that communicates with an Edge node. */
class RemoteCacheClient implements CacheOperations {
    /**
     * These paths are relative to the cache endpoint, which the constructor builds by resolving an
     * "artifact-cache" segment against the Edge location's endpoint.
     */
    private static final String CHECK_IN_PATH = "/check-in";
    /**
     * getDecision tries this path first, and only a 404 from it makes the client fall back to
     * CHECK_IN_PATH.
     */
    private static final String CHECK_IN_V2_PATH = "/check-in/v2";
    private static final String LOOKUP_LATEST_PATH = "/cache/lookup-latest";
    private static final String CHECK_EXISTENCE_PATH = "/cache/check-existence";
    /**
     * Upload and download paths append the archive name or the cache key to this prefix exactly as
     * given.
     */
    private static final String CACHE_PATH_PREFIX = "/cache/";

    /**
     * Byte cap on the aggregated body for the two check-in requests only. Every other request
     * inherits the client-wide maxResponseLength of zero set in createRemoteClient, which Armeria
     * treats as no limit.
     */
    private static final long MAX_RESPONSE_LENGTH = StorageSize.ofKibibytes(64).getBytes();
    /**
     * Cast to int because Armeria's window-size setters take an int; applyWindowSizes uses it for
     * both the connection window and the stream window.
     */
    private static final int HTTP2_WINDOW_SIZE = (int) StorageSize.ofMebibytes(16).getBytes();
    // No limit on the number of event loops per endpoint.
    public static final int NO_EVENT_LOOP_LIMIT = 0;
    /**
     * Armeria reads these system properties itself. When one is set, applyWindowSizes leaves the
     * matching window alone so the property wins.
     */
    private static final String HTTP2_CONNECTION_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialConnectionWindowSize";
    private static final String HTTP2_STREAM_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialStreamWindowSize";

    /**
     * Compared with response.status().code() in the switch statements and checks below.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_FORBIDDEN = 403;
    private static final int HTTP_PAYLOAD_TOO_LARGE = 413;
    private static final int HTTP_UNPROCESSABLE = 422;

    /**
     * Shared by missingTokenException and unexpectedResponseException, so every failure caused by
     * an unexpected response starts with the same words.
     */
    private static final String UNEXPECTED_RESPONSE_PREFIX = "Unexpected response from Edge node when ";

    /** Troubleshooting pages linked from messages: the CLI-version page and the general troubleshooting page. */
    static final String TROUBLESHOOTING_CLI_VERSION_URL =
        "https://docs.example/help/artifact-cache-cli-troubleshooting-cli-version-too-old";
    static final String TROUBLESHOOTING_URL = "https://docs.example/help/artifact-cache-cli-troubleshooting";

    /**
     * Used only to log the token's issue and expiry instants in issueDecision.
     */
    private static final DateTimeFormatter ISO_INSTANT_FORMATTER = DateTimeFormatter.ISO_INSTANT;

    /** Entry-type header on archive endpoints; see {@link #uploadFile} and {@link #downloadFile}. */
    static final String ENTRY_TYPE_HEADER =
        "X-Universal-Cache-Entry-Type";

    /** Entry identity header, sent on uploads when an identity is present. */
    static final String ENTRY_IDENTITY_HEADER =
        "X-Universal-Cache-Entry-Identity";

    /** Names the block rules that rejected an upload or a restore. */
    static final String BLOCKED_BY_HEADER = "X-Artifact-Cache-Blocked-By";

    /** Carries the reason the Edge rejected an upload. */
    static final String REJECTED_HEADER = "X-Artifact-Cache-Rejected";

    /** Rejection reason for an upload without an entry identity. */
    static final String MISSING_IDENTITY_VALUE =
        "missing-identity";

    /** Maximum number of rule ids shown from a block-rule header. */
    private static final int MAX_RULE_IDS = 20;

    /** Trust classification the Edge applied to a stored or restored entry. */
    static final String TRUST_CLASS_HEADER =
        "X-Trust-Class-Applied";
    /**
     * TrustClassParser maps exactly these two header values, compared case-sensitively; any other
     * value gives an empty classification.
     */
    static final String TRUSTED_VALUE = "TRUSTED";
    static final String UNTRUSTED_VALUE = "UNTRUSTED";

    /** Response header carrying the Edge-configured maximum archive entry size, in bytes. */
    public static final String MAX_ENTRY_SIZE_HEADER =
        "X-Max-Entry-Size-Bytes";

    /** Header on lookup responses naming the matched manifest. */
    public static final String MATCHED_IMAGE_KEY_HEADER =
        "X-Matched-Image-Key";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteCacheClient.class);

    /** Placeholder for a version that is not known. */
    static final String UNKNOWN_VALUE = "unknown";

    /** The bundled CLI version, used for the check-in client identity and the {@code User-Agent} header. */
    static final Optional<String> CLI_VERSION = VersionLoader.loadVersion();

    /** The check-in client identity, built once from the bundled CLI version and the Edge API version. */
    static final Optional<ClientIdentity> CLIENT_IDENTITY =
        parseClientIdentity(CLI_VERSION, ApiLoader.Versions.apiVersion());

    /**
     * Builds the check-in client identity from the CLI version and the Edge API version. An absent CLI version
     * becomes {@value #UNKNOWN_VALUE}; an identity that cannot be encoded is logged and omitted.
     */
    static Optional<ClientIdentity> parseClientIdentity(Optional<String> cliVersion,
                                                                   @Nullable String apiVersionString) {
        // The API version is parsed before the try block, so only a failure while building the
        // ClientIdentity is caught and turned into an empty result.
        ApiVersion apiVersion = ApiVersion.parse(apiVersionString);
        try {
            // The client name is fixed, an absent CLI version becomes UNKNOWN_VALUE, and the
            // trailing list is empty.
            return Optional.of(new ClientIdentity(
                "artifact-cache-cli",
                cliVersion.orElse(UNKNOWN_VALUE),
                apiVersion.value(),
                List.of()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // An empty result makes buildCheckInRequest send the v2 check-in without the
            // X-Develocity-Client header; the check-in still happens.
            LOG.warn("Bundled CLI version or API version could not be encoded into the {} header; omitting the header from check-in", "X-Develocity-Client", e);
            return Optional.empty();
        }
    }

    /**
     * Filled at most once, by recordTerminal's compareAndSet, and never cleared. The first 403 or
     * Edge version failure therefore stays for the client's whole lifetime, and every later
     * operation fails through terminalShortCircuit.
     */
    private final AtomicReference<TerminalFailure> terminalFailure = new AtomicReference<>();
    private final EdgeLocation edgeLocation;
    private final WebClient webClient;
    private final EdgeVersionTracker edgeVersionTracker;
    private final TrustClassParser trustClassParser;
    private final ConsoleLogger consoleLogger;
    /**
     * Watches streamed download bodies against edgeResponseTimeout, because downloadFile turns off
     * the normal response timeout. It is closed in close().
     */
    private final StallWatchdog stallWatchdog;

    RemoteCacheClient(EdgeLocation edgeLocation, String token, HttpMode httpMode, Duration edgeResponseTimeout, TokenVerifier tokenVerifier,
                      ConsoleLogger consoleLogger, boolean allowUntrustedServer) {
        // Delegates with NO_EVENT_LOOP_LIMIT, so the client factory keeps Armeria's default number
        // of event loops per endpoint.
        this(edgeLocation, token, httpMode, edgeResponseTimeout, NO_EVENT_LOOP_LIMIT, tokenVerifier, consoleLogger, allowUntrustedServer);
    }

    RemoteCacheClient(EdgeLocation edgeLocation, String token, HttpMode httpMode, Duration edgeResponseTimeout, int maxNumEventLoopsPerEndpoint, TokenVerifier tokenVerifier,
                      ConsoleLogger consoleLogger, boolean allowUntrustedServer) {
        this.edgeLocation = edgeLocation;

        // All request paths in this class resolve against this endpoint, not against the bare Edge
        // location.
        CacheEndpoint cacheEndpoint = edgeLocation.endpoint().resolve("artifact-cache");
        // The factory is returned alongside the client so that close() can release it; the
        // WebClient alone does not own it.
        ClientHandles handles = createRemoteClient(cacheEndpoint, token, httpMode, edgeResponseTimeout, maxNumEventLoopsPerEndpoint, allowUntrustedServer);
        webClient = handles.webClient();
        this.tokenVerifier = tokenVerifier;
        this.consoleLogger = consoleLogger;
        this.edgeResponseTimeout = edgeResponseTimeout;
        this.stallWatchdog = new StallWatchdog(edgeResponseTimeout);
        // Version failures go through failWithTerminal with forbidden=false, so the exception's
        // own message is reported and later short-circuits repeat it. The residual is a no-op, so
        // a version failure that arrives after another terminal failure logs nothing and throws
        // the failure already recorded.
        this.edgeVersionTracker = new EdgeVersionTracker(consoleLogger,
            (ex, reporter) -> failWithTerminal(ex, ex::getMessage, reporter,
                noop -> {
                }, false, false));
        this.trustClassParser = new TrustClassParser(consoleLogger);
        // Assigned last; close() calls it before closing stallWatchdog.
        this.clientFactoryCloser = handles.closer();
    }

    @Override
    public Optional<EdgeLocation> getEdgeLocation() {
        return Optional.of(edgeLocation);
    }

    @Override
    public Optional<EdgeVersion> getEdgeVersion() {
        // Empty until a response carries an X-Edge header that parses to a known version. An
        // unknown version throws before it is stored, while a version below the minimum is stored
        // before the failure.
        return edgeVersionTracker.getVersion();
    }

    /**
     * These fields are declared here but assigned in the second constructor.
     */
    private final AutoCloseable clientFactoryCloser;
    private final TokenVerifier tokenVerifier;
    private final Duration edgeResponseTimeout;

    private static ClientHandles createRemoteClient(
        CacheEndpoint cacheEndpoint,
        String token,
        HttpMode httpMode,
        Duration edgeResponseTimeout,
        int maxNumEventLoopsPerEndpoint,
        boolean allowUntrustedServer
    ) {
        // Retries apply to HEAD, GET, PUT and POST after a 5xx, an unknown status, a timeout, or a
        // request the server did not process, with backoff between attempts. A 403, 404, 413 or
        // 422 is returned to the caller without a retry.
        RetryRule rule = RetryRule.builder(HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST)
            .onServerErrorStatus()
            .onStatus(HttpStatus.UNKNOWN)
            .onTimeoutException()
            .onUnprocessed()
            .thenBackoff();

        // Every request carries the bearer token and passes through the request-id,
        // network-observing, logging and retry decorators. With three attempts at most and no
        // per-attempt timeout, the overall edgeResponseTimeout bounds the request across all its
        // retries.
        WebClientBuilder builder = WebClient.builder(cacheEndpoint.uri)
            .addHeader("Authorization", "Bearer " + token)
            .decorator(RequestIdClient.decorator())
            .decorator(NetworkObservingClient.decorator())
            .decorator(LoggingClient.newDecorator())
            .decorator(
                RetryingClient.builder(rule)
                    .maxTotalAttempts(3)
                    .responseTimeoutMillisForEachAttempt(0) // no timeout. Use overall response timeout instead.
                    .newDecorator())
            .maxResponseLength(0)
            .responseTimeout(edgeResponseTimeout);

        // The User-Agent header is added only when the bundled CLI version is known; otherwise
        // Armeria's default applies.
        RemoteCacheClient.CLI_VERSION.ifPresent(s -> builder.addHeader("User-Agent", "develocity-artifact-cache/" + s));

        // The same factory is handed to the builder and kept in ClientHandles, so closing it shuts
        // down the connections this WebClient uses.
        ClientFactory factory = createClientFactory(httpMode, maxNumEventLoopsPerEndpoint, allowUntrustedServer);
        builder.factory(factory);
        return new ClientHandles(builder.build(), factory);
    }

    /** The built client and the factory to close on shutdown. */
    private record ClientHandles(WebClient webClient, AutoCloseable closer) {
    }

    /**
     * Builds the client factory for the given {@code httpMode}, without a per-endpoint event-loop limit.
     * <ul>
     *   <li>{@code HTTP2_PRIOR_KNOWLEDGE} - HTTP/2 with prior knowledge (no ALPN).</li>
     *   <li>{@code HTTP1_PREFERRED} - HTTP/1.1 preferred.</li>
     *   <li>{@code HTTP1_COMPATIBILITY} - Armeria's defaults.</li>
     * </ul>
     */
    static ClientFactory createClientFactory(HttpMode httpMode, boolean allowUntrustedServer) {
        return createClientFactory(httpMode, NO_EVENT_LOOP_LIMIT, allowUntrustedServer);
    }

    /**
     * Like {@link #createClientFactory(HttpMode, boolean)}, with an explicit per-endpoint event-loop cap.
     *
     * @param maxEventLoopsPerEndpoint maximum event loops per Edge endpoint, or {@value #NO_EVENT_LOOP_LIMIT} for no limit
     * @param allowUntrustedServer whether TLS certificate verification is skipped
     */
    static ClientFactory createClientFactory(HttpMode httpMode, int maxEventLoopsPerEndpoint, boolean allowUntrustedServer) {
        // The switch covers all three modes with no default branch, so adding a new HttpMode
        // constant stops this from compiling until it is handled.
        ClientFactoryBuilder builder = switch (httpMode) {
            // Prior knowledge sends the HTTP/2 connection preface straight away and never
            // negotiates HTTP/1.1, so it works only against an Edge that speaks HTTP/2.
            case HTTP2_PRIOR_KNOWLEDGE -> ClientFactory.builder()
                .useHttp2WithoutAlpn(true)
                .useHttp2Preface(true)
                .preferHttp1(false);
            case HTTP1_PREFERRED -> ClientFactory.builder()
                .preferHttp1(true)
                .useHttp2WithoutAlpn(false);
            // Compatibility mode keeps Armeria's protocol defaults, but the window sizes,
            // event-loop cap and TLS setting below still apply.
            case HTTP1_COMPATIBILITY -> ClientFactory.builder();
        };
        // Applied in every mode, including the HTTP/1 ones, where the HTTP/2 windows matter only
        // if a connection is upgraded.
        applyWindowSizes(builder);
        // Zero is the sentinel for "no cap": Armeria's own default is kept instead of being set to
        // zero.
        if (maxEventLoopsPerEndpoint != NO_EVENT_LOOP_LIMIT) {
            builder.maxNumEventLoopsPerEndpoint(maxEventLoopsPerEndpoint);
        }
        if (allowUntrustedServer) {
            // Turns off certificate verification for every connection this factory opens, not only
            // the connections to the Edge.
            builder.tlsNoVerify();
        }
        return builder.build();
    }

    /** Sets the HTTP/2 flow-control windows to {@link #HTTP2_WINDOW_SIZE}, unless the matching Armeria system
     *  property is set. */
    private static void applyWindowSizes(ClientFactoryBuilder builder) {
        // A system property that is set, even with a different value, stops this override, so
        // users can tune each window on its own.
        if (System.getProperty(HTTP2_CONNECTION_WINDOW_PROPERTY) == null) {
            builder.http2InitialConnectionWindowSize(HTTP2_WINDOW_SIZE);
        }
        if (System.getProperty(HTTP2_STREAM_WINDOW_PROPERTY) == null) {
            builder.http2InitialStreamWindowSize(HTTP2_WINDOW_SIZE);
        }
    }

    private static Optional<StorageSize> getStorageSizeHeader(AggregatedHttpResponse response, String headerName) {
        // An absent header gives an empty Optional, and ArtifactSizeQuota then carries no maximum
        // entry size.
        return Optional.ofNullable(response.headers().getLastLong(headerName))
            .map(StorageSize::ofBytes);
    }

    @Override
    public CompletableFuture<CacheDecision> getDecision() {
        // Used both as the message for a 403 on either check-in path and as the message logged
        // when a recorded failure short-circuits this call.
        Supplier<String> reason = () -> "Unauthorized access to remote cache during check-in";
        // An earlier terminal failure is logged at debug level, and the failed future is returned
        // before any event or request is created.
        CompletableFuture<CacheDecision> shortCircuit = terminalShortCircuit(reason, consoleLogger::debug);
        if (shortCircuit != null) return shortCircuit;

        CheckInEvent query = new CheckInEvent();

        // The event starts before the request is sent, so its duration covers the v2 attempt and
        // any fallback to /check-in.
        query.begin();

        // The first attempt is capped at MAX_RESPONSE_LENGTH and carries the client identity
        // header when CLIENT_IDENTITY is present.
        return webClient.execute(buildCheckInRequest(CLIENT_IDENTITY), requestOptions(query, MAX_RESPONSE_LENGTH)).aggregate()
            .thenCompose(response -> {
                // Only a 404 triggers the fallback. It reuses the same event, so both requests are
                // recorded under one check-in.
                if (response.status().code() == HTTP_NOT_FOUND) {
                    // No /check-in/v2 on this Edge: fall back to /check-in.
                    return startCheckIn(query, reason);
                } else {
                    // Any status other than 404, including a 403 or a 5xx that survived the
                    // retries, is handled by completeCheckIn.
                    return CompletableFuture.completedFuture(completeCheckIn(response, reason, query));
                }
            })
            .whenComplete((r, ex) -> {
                // Commits once, whether the v2 path, the fallback or token verification succeeded
                // or failed.
                if (query.shouldCommit()) {
                    query.commit();
                }
            });
    }

    /** Builds the {@code /check-in/v2} request, adding the {@code X-Develocity-Client} header when a client identity
     *  is present. */
    static HttpRequest buildCheckInRequest(Optional<ClientIdentity> clientIdentity) {
        // GET with no body; the identity header below is the only thing that varies between calls.
        HttpRequestBuilder builder = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_V2_PATH);
        clientIdentity.ifPresent(identity ->
            builder.header("X-Develocity-Client", identity.headerValue()));
        return builder.build();
    }

    /**
     * Fallback check-in against {@code /check-in}. A 403 fails; a 200 carries the token as its body; any other
     * response is unexpected.
     */
    private CompletableFuture<CacheDecision> startCheckIn(
        CheckInEvent event,
        Supplier<String> reason
    ) {
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_PATH)
            .build();
        // The fallback body is the raw token text, so no handshake can come back on this path.
        return webClient.execute(request, requestOptions(event, MAX_RESPONSE_LENGTH))
            .aggregate()
            .thenApply(response -> {
                // Uses the quiet variant: version failures during check-in are reported at debug
                // level, not as errors.
                edgeVersionTracker.recordEdgeVersionQuietly(response.headers());
                // Checked before the status switch, so a 403 throws the terminal failure instead
                // of falling through to the unexpected-response error.
                failIfForbiddenQuietly(response, reason);
                if (response.status().code() == HTTP_OK) {
                    // The fallback never has a handshake, so the decision is built with an empty
                    // one.
                    return issueDecision(response.contentUtf8(), Optional.empty(), event);
                } else {
                    throw unexpectedResponseException("checking in", response);
                }
            });
    }

    /**
     * Derives the decision from a {@code /check-in/v2} response. A 200 carries the token and optionally the
     * handshake; a 403 fails; any other response is unexpected.
     */
    private CacheDecision completeCheckIn(
        AggregatedHttpResponse response,
        Supplier<String> reason,
        CheckInEvent event
    ) {
        // The version is recorded before the 403 check, so an incompatible Edge version becomes
        // the terminal failure even when the same response is a 403.
        edgeVersionTracker.recordEdgeVersionQuietly(response.headers());
        failIfForbiddenQuietly(response, reason);
        if (response.status().code() == HTTP_OK) {
            // A body that does not parse, parses to null, or parses without a token all end in the
            // same missing-token failure. For example, a 200 with body {} throws
            // missingTokenException.
            SessionToken session = parseTokenResponse(response);
            String token = session == null ? null : session.token();
            if (token == null) {
                throw missingTokenException();
            }
            // session is not null here, because a null session makes token null and throws above.
            return issueDecision(token, Optional.ofNullable(session.handshake()), event);
        }
        throw unexpectedResponseException("checking in", response);
    }

    /** Parses the check-in body as a {@link SessionToken}; an unreadable body is reported as a missing token. */
    private static SessionToken parseTokenResponse(AggregatedHttpResponse response) {
        try {
            // Any runtime failure from the JSON mapper is replaced with the missing-token failure,
            // so callers see a single error for every unreadable body.
            return JsonMapper.parse(response.contentUtf8(), SessionToken.class);
        } catch (RuntimeException e) {
            throw missingTokenException();
        }
    }

    private CacheDecision issueDecision(String token, Optional<StorageSpec> handshake, CheckInEvent event) {
        TokenVerifier.VerifiedToken verified;
        try {
            // If verification fails, a handshake from the same response is only logged at debug
            // level. The verification exception is then rethrown unchanged, so no decision is
            // produced.
            verified = tokenVerifier.verify(token);
        } catch (TokenVerificationException v) {
            // The handshake is only reported, never acted on, when the token cannot be verified.
            handshake.ifPresent(hs -> consoleLogger.debug(
                "The deployment also reported handshake status %s (%s) in the same response. That response's token could not be verified, so the verdict was not acted on.",
                hs.status() == null ? "unknown" : hs.status(),
                reasonOrNone(hs.reason())));
            throw v;
        }

        // The verified claims are copied onto the event as epoch milliseconds before logging, so
        // the committed event reflects what the token says.
        event.jwtIssuedAt = verified.issuedAt().toEpochMilli();
        event.jwtExpiresAt = verified.expiresAt().toEpochMilli();
        event.artifactCacheEnabled = verified.artifactCacheEnabled();
        event.setupCacheEnabled = verified.setupCacheEnabled();
        consoleLogger.debug(
            "Check-in with Edge returned JWT (issuedAt=%s, expiresAt=%s, artifactCache=%s, setupCache=%s)",
            ISO_INSTANT_FORMATTER.format(verified.issuedAt()),
            ISO_INSTANT_FORMATTER.format(verified.expiresAt()),
            verified.artifactCacheEnabled() ? "enabled" : "disabled",
            verified.setupCacheEnabled() ? "enabled" : "disabled");
        // The two cache flags come only from the verified token; the handshake is passed through
        // without being inspected.
        return new CacheDecision(verified.artifactCacheEnabled(), verified.setupCacheEnabled(), handshake);
    }

    /** The failure for a check-in response without a readable token. */
    private static ArtifactCacheException missingTokenException() {
        return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "checking in (no readable token in the response)");
    }

    /** Builds the exception for an unexpected response, naming the operation and the status code if there is one. */
    static ArtifactCacheException unexpectedResponseException(String transferType, AggregatedHttpResponse response) {
        // A status code of zero or less is reported as "(no status)". Otherwise the code is named,
        // for example "checking in (status=500)".
        int statusCode = response.status().code();
        if (statusCode <= 0) {
            return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "%s (no status)".formatted(transferType));
        }
        return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "%s (status=%d)".formatted(transferType, statusCode));
    }

    @Override
    public CompletableFuture<ArtifactSizeQuota> checkExistence(List<String> entries) {
        // Used for a 403 on this request and as the message when an earlier terminal failure
        // short-circuits the call.
        Supplier<String> reason = () -> "Unauthorized access to remote cache while checking for existing entries";
        CompletableFuture<ArtifactSizeQuota> shortCircuit = terminalShortCircuit(reason, consoleLogger::debug);
        if (shortCircuit != null) return shortCircuit;

        RemoteBatchPresenceCheckEvent presenceCheckEvent = new RemoteBatchPresenceCheckEvent();
        // checkedTotal is set before sending, so the missing count can be derived from the found
        // count at commit time.
        presenceCheckEvent.checkedTotal = entries.size();
        presenceCheckEvent.begin();

        // The entry keys are sent as a JSON KeyFilter in a POST body instead of one request per
        // key.
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(CHECK_EXISTENCE_PATH)
            .content(MediaType.JSON_UTF_8, KeyFilter.of(entries).describe())
            .build();
        return webClient.execute(request, requestOptions(presenceCheckEvent))
            .aggregate()
            .thenApply(response -> {
                // Loud: during existence checks, a version failure is reported as an error.
                edgeVersionTracker.recordEdgeVersionLoudly(response.headers());
                // A 403 here is reported as an error with the exception, and the call fails with
                // the recorded terminal failure.
                failIfForbidden(response, reason);
                if (response.status().code() == HTTP_OK) {
                    // The body maps entries to their sizes. The maximum entry size comes from
                    // MAX_ENTRY_SIZE_HEADER and is empty when the header is absent.
                    EntrySizes entrySizes = JsonMapper.parse(response.contentUtf8(), EntrySizes.class);
                    Optional<StorageSize> maxSize = getStorageSizeHeader(response, MAX_ENTRY_SIZE_HEADER);
                    return new ArtifactSizeQuota(entrySizes.entrySizes(), maxSize);
                } else {
                    // failed is marked before throwing, so the commit stage records a non-200
                    // status even though its ex check would also catch it.
                    presenceCheckEvent.failed = true;
                    throw unexpectedResponseException("checking for existing entries", response);
                }
            })
            .whenComplete((r, ex) -> {
                if (presenceCheckEvent.shouldCommit()) {
                    // failed also becomes true for transport errors and 403s. Counts are filled
                    // only on success: for example, 5 requested and 3 sizes returned give
                    // existingCount 3 and missingCount 2.
                    presenceCheckEvent.failed |= ex != null;
                    if (r != null) {
                        presenceCheckEvent.existingCount = r.sizes().size();
                        presenceCheckEvent.missingCount = presenceCheckEvent.checkedTotal - presenceCheckEvent.existingCount;
                    }
                    presenceCheckEvent.commit();
                }
            });
    }

    /** Throws the terminal failure for a 403 response, reporting it loudly. */
    private void failIfForbidden(AggregatedHttpResponse response, Supplier<String> reason) {
        // Loud: the 403 is reported as an error together with the exception.
        throwIfForbidden(response, reason, true);
    }

    /** Like {@link #failIfForbidden}, reporting at debug level. */
    private void failIfForbiddenQuietly(AggregatedHttpResponse response, Supplier<String> reason) {
        // Used on the check-in paths, where a 403 is reported at debug level only.
        throwIfForbidden(response, reason, false);
    }

    /**
     * For a 403, the message comes from the headers, the recorder is wrapped by recordReporter,
     * and any residual report goes to debug. The exception that is thrown is the first recorded
     * terminal failure, which may come from an earlier or concurrent call and not from this
     * response.
     */
    private void throwIfForbidden(AggregatedHttpResponse response, Supplier<String> reason, boolean loud) {
        if (response.status().code() == HTTP_FORBIDDEN) {
            ResponseHeaders headers = response.headers();
            String message = forbiddenMessage(headers);
            TerminalArtifactCacheException ex = new TerminalArtifactCacheException(message);
            throw failWithTerminal(ex, reason, recordReporter(headers, message, reason, forbiddenReporter(consoleLogger, ex, loud)),
                consoleLogger::debug, true, isCliVersionBelowMinimum(headers));
        }
    }

    /** Reports as an error with the exception when loud, otherwise at debug level. */
    private static Consumer<String> forbiddenReporter(ConsoleLogger consoleLogger, TerminalArtifactCacheException ex, boolean loud) {
        // Loud reporting passes the exception to the error log; quiet reporting logs only the text
        // at debug level.
        return loud ? m -> consoleLogger.error(m, ex) : consoleLogger::debug;
    }

    /**
     * Reporter for the caller that records a 403: it reports the version message when the Edge rejected the CLI
     * version, and the caller's reason otherwise.
     */
    private static Consumer<String> recordReporter(
        ResponseHeaders headers, String sufficient, Supplier<String> reason, Consumer<String> residual) {
        // The text is chosen once, when the reporter is built. The message passed in by
        // failWithTerminal is ignored, so a plain 403 reports only the caller's reason, for
        // example "Unauthorized access to remote cache during check-in".
        String first = isCliVersionBelowMinimum(headers) ? sufficient : reason.get();
        return message -> residual.accept(first);
    }

    private static boolean isCliVersionBelowMinimum(ResponseHeaders headers) {
        // The header value must match exactly; an absent header or any other value counts as a
        // plain 403.
        return "CLI-Version-Below-Minimum".equals(headers.get("X-Artifact-Cache-Cli-Rejection-Reason"));
    }

    private static Supplier<String> withExceptionMessage(Supplier<String> reason, TerminalArtifactCacheException ex) {
        // Produces "reason: message", for example the caller's reason followed by "Access to the
        // remote cache was denied by the Edge node (HTTP 403)".
        return () -> reason.get() + ": " + ex.getMessage();
    }

    /** The recorded terminal failure, whether it came from a 403, and whether its message stands on its own. */
    private record TerminalFailure(
        TerminalArtifactCacheException exception,
        boolean forbidden,
        boolean sufficientMessage) {
    }

    /** Records a terminal failure, returning whether this caller recorded the first one. */
    private boolean recordTerminal(TerminalArtifactCacheException ex, boolean forbidden, boolean sufficientMessage) {
        // The compareAndSet makes only the first caller the recorder; racing callers get false and
        // report as residuals.
        return terminalFailure.compareAndSet(null, new TerminalFailure(ex, forbidden, sufficientMessage));
    }

    private TerminalArtifactCacheException getTerminalFailure() {
        // Called only after recordTerminal has run, so the slot is already filled and
        // requireNonNull does not throw here.
        return Objects.requireNonNull(terminalFailure.get()).exception();
    }

    /**
     * Records the terminal failure and reports it through {@code recorder}, or, if one was already recorded, reports
     * through {@code residual}. Returns the recorded failure to throw.
     */
    private RuntimeException failWithTerminal(TerminalArtifactCacheException ex, Supplier<String> reason,
                                              Consumer<String> recorder, Consumer<String> residual, boolean forbidden, boolean sufficientMessage) {
        // The first caller reports through recorder: for a 403 the text is the reason plus the
        // exception message, otherwise the reason alone. Later callers report through residual,
        // using messageFor against the failure already recorded.
        if (recordTerminal(ex, forbidden, sufficientMessage)) {
            recorder.accept(forbidden ? withExceptionMessage(reason, ex).get() : reason.get());
        } else {
            residual.accept(messageFor(reason, Objects.requireNonNull(terminalFailure.get())).get());
        }
        // Every caller gets the first recorded exception back, so concurrent operations all fail
        // with the same object.
        return getTerminalFailure();
    }

    /** Builds and records the terminal failure for a 403 response. */
    private RuntimeException forbiddenFailure(
        ResponseHeaders headers, Supplier<String> reason, Consumer<String> recorder, Consumer<String> residual) {
        // Same as throwIfForbidden, but the caller chooses both reporters; upload and restore use
        // this to route messages to their observer instead of the console.
        String message = forbiddenMessage(headers);
        return failWithTerminal(new TerminalArtifactCacheException(message), reason, recordReporter(headers, message, reason, recorder),
            residual, true, isCliVersionBelowMinimum(headers));
    }

    /** Once a terminal failure is recorded, reports it and returns a future failed with it; otherwise {@code null}. */
    @Nullable
    private <T> CompletableFuture<T> terminalShortCircuit(Supplier<String> reason, Consumer<String> residual) {
        // Returns null instead of a future so that callers can go on to build and send the request
        // when nothing has been recorded.
        TerminalFailure failure = terminalFailure.get();
        if (failure == null) return null;
        residual.accept(messageFor(reason, failure).get());
        // The future fails with the recorded exception itself; no new exception is created for
        // each call.
        return CompletableFutures.failedFuture(failure.exception());
    }

    /** The recorded failure's own message unless it is a 403 whose message does not stand on its own. */
    private static Supplier<String> messageFor(Supplier<String> reason, TerminalFailure terminal) {
        // A non-403 failure and a CLI-version 403 repeat their own message, while a plain 403 uses
        // the current caller's reason. For example, after a plain 403 on an upload, a later lookup
        // reports "Could not restore image: " with its own prefixes.
        if (!terminal.forbidden()) return terminal.exception()::getMessage;
        return terminal.sufficientMessage() ? terminal.exception()::getMessage : reason;
    }

    @Override
    public CompletableFuture<Boolean> putValue(
        String fileName,
        String value,
        StoreOptions.Observer storeObserver) {

        // The string is encoded first so that Content-Length is the encoded byte count, not the
        // character count. It is stored as an image with no options and a fresh operation id.
        byte[] valueAsBytes = value.getBytes(StandardCharsets.UTF_8);
        return uploadFile(ElementType.Image.image(), fileName, StreamMessage.of(HttpData.wrap(valueAsBytes)), valueAsBytes.length, storeObserver, Optional.empty(), OperationId.OperationIdCounter.next());
    }

    @Override
    public CompletableFuture<Boolean> uploadFile(
        ElementType elementType,
        String archiveName,
        Path path,
        long length,
        StoreOptions.Observer storeObserver,
        Optional<ArtifactOptions> options,
        long opId) {

        // The file is streamed from disk, and length is sent as Content-Length exactly as the
        // caller gives it; the file's actual size is not checked here.
        return uploadFile(elementType, archiveName, StreamMessage.of(path), length, storeObserver, options, opId);
    }

    private CompletableFuture<Boolean> uploadFile(
        ElementType elementType,
        String archiveName,
        StreamMessage<HttpData> file,
        long length,
        StoreOptions.Observer storeObserver,
        Optional<ArtifactOptions> options,
        long opId) {

        // This flag selects the image or content wording of the messages and whether a 422 is
        // inspected for a block rule or a missing identity.
        boolean isImage = elementType instanceof ElementType.Image;

        Supplier<String> reason = isImage ? () -> "Unauthorized access to remote cache. Could not store image: " + archiveName : () -> "Unauthorized access to remote cache. Could not store content: " + archiveName;
        // When a recorded failure short-circuits an upload, it is reported to the store observer
        // as a denial.
        CompletableFuture<Boolean> shortCircuit = terminalShortCircuit(reason, storeObserver::onDenied);
        if (shortCircuit != null) return shortCircuit;

        // Content-Length is set explicitly, so the streamed body is sent with a declared length.
        HttpRequestBuilder uploadRequestBuilder = HttpRequest.builder()
            .method(HttpMethod.PUT)
            .path(CACHE_PATH_PREFIX + archiveName)
            .header("Content-Length", String.valueOf(length))
            .header(ENTRY_TYPE_HEADER, elementType.headerValue());
        // The identity header is only sent when an identity is present.
        options.flatMap(ArtifactOptions::identityHeader)
            .ifPresent(identity -> uploadRequestBuilder.header(ENTRY_IDENTITY_HEADER, identity));
        HttpRequest uploadRequest = uploadRequestBuilder
            .content(MediaType.OCTET_STREAM, file)
            .build();

        UploadEvent uploadEvent = new UploadEvent();

        uploadEvent.operationId = opId;
        // The event starts before the request is sent; its fields other than the operation id are
        // filled only when it is committed.
        uploadEvent.begin();

        return webClient.execute(uploadRequest, requestOptions(uploadEvent))
            .aggregate()
            .whenComplete((httpResponse, ex) -> {
                // The event fields are filled only when the event will be committed. Any status
                // other than 200 marks it failed, including a 413 or 422 that is handled without
                // an exception.
                if (uploadEvent.shouldCommit()) {
                    uploadEvent.cacheKey = SensitiveDataRedactor.redactString(archiveName);
                    uploadEvent.entryType = elementType.typeName();
                    uploadEvent.transferred = length;
                    uploadEvent.failed = ex != null || httpResponse.status().code() != HTTP_OK;
                    uploadEvent.commit();
                }
            }).thenApply(response -> {
                edgeVersionTracker.recordEdgeVersionLoudly(response.headers());
                // Only 200 returns true. A 413, a 422 or any other status is reported to the
                // observer and yields false, and a 403 throws the terminal failure.
                switch (response.status().code()) {
                    case HTTP_OK -> {
                        // The trust classification comes from the response headers and may be
                        // empty when the Edge did not report one.
                        storeObserver.onStored(length, trustClassParser.parseTrustClass(response.headers()));
                        return true;
                    }
                    case HTTP_PAYLOAD_TOO_LARGE -> {
                        if (isImage) {
                            // The size shown is the local length that was sent, not a limit
                            // reported by the Edge.
                            storeObserver.onFailure("Image is too large: " + StorageSize.ofBytes(length));
                        } else {
                            storeObserver.onFailure("Content is too large: " + StorageSize.ofBytes(length));
                        }
                    }
                    case HTTP_FORBIDDEN -> {
                        // The first 403 is reported through onFailure; if a terminal failure was
                        // already recorded, the report goes through onDenied instead.
                        throw forbiddenFailure(response.headers(), reason, storeObserver::onFailure, storeObserver::onDenied);
                    }
                    case HTTP_UNPROCESSABLE -> {
                        // The Edge rejected the upload: report a block rule or a missing identity distinctly,
                        // anything else as an unexpected response.
                        String blockedByRule = response.headers().get(BLOCKED_BY_HEADER);
                        // For content, a block-rule header takes precedence over a
                        // missing-identity rejection. For example, a BLOCKED_BY_HEADER value of
                        // "r1,r2" reports "r1, r2".
                        if (isImage) {
                            // Images always report the generic failure.
                            reportUnexpectedStore(response, storeObserver);
                        } else if (blockedByRule != null) {
                            storeObserver.onBlocked(formatRuleIds(blockedByRule));
                        } else if (MISSING_IDENTITY_VALUE.equals(response.headers().get(REJECTED_HEADER))) {
                            storeObserver.onMissingIdentity();
                        } else {
                            reportUnexpectedStore(response, storeObserver);
                        }
                    }
                    // An unexpected status is reported with the status code and all response
                    // headers; the future still completes normally with false.
                    default -> {
                        reportUnexpectedStore(response, storeObserver);
                    }
                }
                // Reached by every non-200 branch that does not throw, so callers can tell "not
                // stored" apart from a failed future.
                return false;
            });
    }


    @Override
    public CompletableFuture<Optional<CacheOperations.KeyedArtifact>> lookupArtifact(List<String> keyPrefixes, LookupOptions.Observer restoreObserver) {
        // The joined prefixes are used only in messages; the request sends them as a list.
        String possibleNames = String.join(",", keyPrefixes);
        Supplier<String> reason = () -> "Unauthorized access to remote cache. Could not restore image: " + possibleNames;
        CompletableFuture<Optional<KeyedArtifact>> shortCircuit = terminalShortCircuit(reason, restoreObserver::onQuietFailure);
        if (shortCircuit != null) return shortCircuit;

        // Each prefix has "-" appended before it is sent. For example, ["build","base"] is sent as
        // ["build-","base-"].
        HttpRequest lookupRequest = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(LOOKUP_LATEST_PATH)
            .content(MediaType.JSON_UTF_8, PrefixFilter.create(keyPrefixes.stream().map(p -> p + "-").toList()).describe())
            .build();

        BatchManifestDownloadEvent batchDownload = new BatchManifestDownloadEvent();

        // Started just before sending, so the recorded duration covers the request and the
        // aggregation of the whole body.
        batchDownload.begin();

        return webClient.execute(lookupRequest, requestOptions(batchDownload))
            .aggregate()
            .whenComplete((httpResponse, ex) -> {
                // httpResponse is null when aggregation failed, and the event is then marked
                // failed. Otherwise the body length and matched name are recorded even for
                // statuses other than 200.
                if (batchDownload.shouldCommit()) {
                    batchDownload.lookupKeys = SensitiveDataRedactor.redactAll(keyPrefixes, ",");
                    if (httpResponse != null) {
                        Optional.ofNullable(httpResponse.headers().get(MATCHED_IMAGE_KEY_HEADER))
                            .ifPresent(manifestName -> batchDownload.foundKey = SensitiveDataRedactor.redactString(manifestName));
                        batchDownload.transferred = httpResponse.content().length();
                        batchDownload.failed = httpResponse.status().code() != HTTP_OK;
                    } else {
                        batchDownload.failed = true;
                    }
                    batchDownload.commit();
                }
            })
            // Handle the image content asynchronously to avoid blocking the WebClient's event loop.
            .thenApplyAsync(response -> {
                // This stage runs on the default asynchronous executor, so the version check and
                // the decoding of the body happen off the event loop.
                edgeVersionTracker.recordEdgeVersionLoudly(response.headers());
                switch (response.status().code()) {
                    case HTTP_OK -> {
                        // The try-with-resources block closes the body's HttpData after decoding.
                        // onRestored is told the raw byte length before the body is decoded.
                        try (HttpData responseAsBytes = response.content()) {
                            restoreObserver.onRestored(responseAsBytes.length(), trustClassParser.parseTrustClass(response.headers()));
                            // Name of the manifest the Edge matched, or a placeholder when the header is absent.
                            String matchedManifestName = Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER))
                                .orElse("unknown-name");
                            // The matched manifest name is paired with the decoded text; the key
                            // prefixes that were sent are not returned.
                            return Optional.of(new KeyedArtifact(matchedManifestName, responseAsBytes.toStringUtf8()));
                        }
                    }
                    case HTTP_FORBIDDEN -> {
                        throw forbiddenFailure(response.headers(), reason, restoreObserver::onFailure, restoreObserver::onQuietFailure);
                    }
                    // A 404 means no manifest matched any prefix, and the call yields an empty
                    // Optional.
                    case HTTP_NOT_FOUND -> {
                        restoreObserver.onNotFound();
                    }
                    default -> {
                        reportUnexpectedRestoreHeaders(response.headers(), restoreObserver);
                    }
                }
                // Every non-200 branch that does not throw ends here with an empty Optional.
                return Optional.empty();
            });
    }


    @Override
    public CompletableFuture<Boolean> downloadFile(
        ElementType elementType,
        String cacheKey,
        Path workDir,
        LookupOptions.Observer restoreObserver,
        String relativePath,
        Executor extractExecutor) {

        // Used for a 403 on the headers and as the message when an earlier terminal failure
        // short-circuits the download.
        Supplier<String> reason = () -> "Unauthorized access to remote cache. Could not restore content: " + cacheKey;
        CompletableFuture<Boolean> shortCircuit = terminalShortCircuit(reason, restoreObserver::onQuietFailure);
        if (shortCircuit != null) return shortCircuit;

        // The entry type is sent on the download too, so the Edge can match the entry against the
        // type it was stored with.
        HttpRequest downloadRequest = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CACHE_PATH_PREFIX + cacheKey)
            .header(ENTRY_TYPE_HEADER, elementType.headerValue())
            .build();

        DownloadEvent downloadEvent = new DownloadEvent();

        downloadEvent.begin();

        // No response timeout: the body is streamed rather than aggregated.
        HttpResponse httpResponse = webClient.execute(
            downloadRequest,
            requestOptions(downloadEvent, RequestOptions.builder()
                .responseTimeoutMillis(0)));
        // The stall monitor watches the whole response, because the normal response timeout is
        // off. It is cancelled when result completes.
        StallWatchdog.StallMonitor stallMonitor = stallWatchdog.watch(httpResponse);

        // Record the header outcome first; the body is streamed afterwards.
        SplitHttpResponse splitHttpResponse = httpResponse.split();
        // The download has two stages: the headers decide the outcome, and only a 200 goes on to
        // read and extract the body.
        CompletableFuture<Optional<ContentResult>> contentDownload = splitHttpResponse.headers()
            .whenComplete((r, ex) -> {
                // failed is first set from the header status; the second commit stage can only
                // turn it on, never off.
                if (downloadEvent.shouldCommit()) {
                    downloadEvent.cacheKey = SensitiveDataRedactor.redactString(cacheKey);
                    downloadEvent.failed = ex != null || r.status().code() != HTTP_OK;
                    if (r != null) {
                        downloadEvent.serverTiming = r.get(HttpHeaderNames.SERVER_TIMING);
                    }
                }
            })
            .<Optional<ContentResult>>thenCompose(response -> {
                // The version is read from the header frame because no aggregated response exists
                // on this streaming path.
                edgeVersionTracker.recordEdgeVersionLoudly(response);
                switch (response.status().code()) {
                    case HTTP_OK -> {
                        // The trust class is read from the headers on the event loop. The body is
                        // then wrapped by the stall monitor and extracted on extractExecutor, and
                        // a failed extraction fails the whole future.
                        Optional<TrustClassification> appliedClassification = trustClassParser.parseTrustClass(response);
                        // Extraction runs on the given executor to avoid blocking the client's event loop.
                        return CompletableFuture.supplyAsync(
                            () -> Optional.of(
                                extractContent(
                                    stallMonitor.instrument(splitHttpResponse.body().toInputStream()),
                                    workDir,
                                    appliedClassification,
                                    downloadEvent,
                                    relativePath,
                                    consoleLogger::error)),
                            extractExecutor);
                    }
                    case HTTP_FORBIDDEN -> {
                        // Close the unread body.
                        splitHttpResponse.body().abort();
                        // The body is aborted first so that the unread stream is not left open
                        // when the terminal failure is thrown.
                        throw forbiddenFailure(response, reason, restoreObserver::onFailure, restoreObserver::onQuietFailure);
                    }
                    case HTTP_NOT_FOUND -> {
                        splitHttpResponse.body().abort();
                        // A block-rule header on a 404 adds a warning naming the rules. Either way
                        // the observer sees not-found and the result is empty.
                        String blockedByRule = response.get(BLOCKED_BY_HEADER);
                        if (blockedByRule != null) {
                            consoleLogger.warn("Not restoring content (key: %s, path: %s): rejected by Artifact Cache block rule %s", cacheKey, relativePath, formatRuleIds(blockedByRule));
                        }
                        restoreObserver.onNotFound();
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    default -> {
                        splitHttpResponse.body().abort();
                        // Only the headers are available here, so the report shows the status code
                        // and header values without a body.
                        reportUnexpectedRestoreHeaders(response, restoreObserver);
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                }
            })
            .whenComplete((archiveWasFound, ex) -> {
                // failed becomes true when any stage failed, including extraction errors, after
                // the header stage has already set it.
                if (downloadEvent.shouldCommit()) {
                    if (ex != null) {
                        downloadEvent.failed = true;
                    }
                    downloadEvent.commit();
                }
            });

        // Stops the watchdog once the result completes and aborts the response if the result was
        // cancelled or failed.
        GuardedFuture<Boolean> result = new GuardedFuture<>();
        // Runs on every kind of completion: the stall monitor stops, and the response is aborted
        // only when the result was cancelled or failed, such as on a failed Edge version check.
        result.whenComplete((found, cause) -> {
            stallMonitor.cancel();
            if (result.isCompletedExceptionally()) {
                httpResponse.abort();
            }
        });
        contentDownload.whenComplete((archiveWasFound, ex) -> {
            if (ex != null) {
                // Failures are passed on unchanged; if the result was already cancelled, this does
                // nothing.
                result.completeExceptionallyOnce(ex);
                return;
            }
            // onRestored runs inside completeOnce before the future completes, so an observer that
            // throws turns the result exceptional. If the result was cancelled first, the observer
            // is never told.
            result.completeOnce(archiveWasFound.isPresent(), () ->
                archiveWasFound.ifPresent(r -> restoreObserver.onRestored(r.size(), r.appliedClassification())));
        });
        return result;
    }

    /**
     * A future that completes or is cancelled at most once; whichever of completion and cancellation comes first
     * wins.
     */
    private static final class GuardedFuture<T> extends CompletableFuture<T> {

        /**
         * A single flag shared by completeOnce, completeExceptionallyOnce and cancel, so exactly
         * one of them takes effect.
         */
        private final AtomicBoolean completedOnce = new AtomicBoolean();

        /** Runs {@code beforeComplete} and completes with {@code value}, if nothing completed first. A failure of
         *  {@code beforeComplete} completes the future exceptionally instead. */
        void completeOnce(T value, Runnable beforeComplete) {
            // The flag is claimed before the callback runs, so a cancel that arrives while the
            // callback runs returns false.
            if (completedOnce.compareAndSet(false, true)) {
                try {
                    beforeComplete.run();
                } catch (Throwable t) {
                    super.completeExceptionally(t);
                    return;
                }
                super.complete(value);
            }
        }

        /** Completes the future exceptionally, if no other completion happened first. */
        void completeExceptionallyOnce(Throwable cause) {
            if (completedOnce.compareAndSet(false, true)) {
                super.completeExceptionally(cause);
            }
        }

        /** Cancels only if nothing completed first. */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Returns false without cancelling when a completion already claimed the flag, so the
            // caller's cancel does not abort a finished download.
            return completedOnce.compareAndSet(false, true) && super.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Carried from the extraction thread back to downloadFile, which passes both values to
     * onRestored.
     */
    private record ContentResult(long size, Optional<TrustClassification> appliedClassification) {}

    /**
     * Extracts the response stream into destDir and closes it in the process. Expected to be called from a separate
     * executor so as not to block the WebClient's event loop.
     */
    private static ContentResult extractContent(
        InputStream responseStream,
        Path destDir,
        Optional<TrustClassification> appliedClassification,
        DownloadEvent event,
        String relativePath,
        Consumer<String> symlinkFailureReporter) {

        // The wrapper counts the bytes the extractor reads, and the try-with-resources block
        // closes it and the response stream beneath it.
        ArchiveTransfer.ByteCountingInputStream countingIn = new ArchiveTransfer.ByteCountingInputStream(responseStream);
        try (countingIn) {
            // The event's operation ID is passed along with the symlink failure reporter,
            // which downloadFile wires to the console error log.
            ArchiveTransfer.extractArchive(countingIn, destDir, relativePath, event.getOperationId(), symlinkFailureReporter);
        } catch (IOException e) {
            // Wrapped unchecked so that supplyAsync can fail the future; downloadFile then marks
            // the event failed and completes result exceptionally.
            throw new UncheckedIOException(e);
        }
        // The count is read after the stream is closed, so it holds every byte the extractor
        // consumed.
        long size = countingIn.getCount();
        event.transferred = size;
        return new ContentResult(size, appliedClassification);
    }

    /** Path of an archive in the store directory. */
    @Override
    public Path resolveEntry(Path workDir, String archiveName) {
        // The store directory is prepared on every call, so callers need not create it first.
        return storeRoot(workDir).resolve(archiveName);
    }

    /** Path of a file in the restore directory. */
    @Override
    public Path resolveLocal(Path workDir, String fileName) {
        // Uses the restore directory, which is kept separate from the store directory used by
        // resolveEntry.
        return restoreRoot(workDir).resolve(fileName);
    }

    /** Path of the image archive in the restore directory. */
    @Override
    public Path resolveImageFile(Path workDir) {
        // The image file name is fixed, so each call for the same work directory returns the same
        // path.
        return restoreRoot(workDir).resolve("artifact-cache-image.bin");
    }

    // Joins the rule ids for display, or gives a placeholder when there are too many or one is not a valid rule id.
    static String formatRuleIds(String ruleIdsHeader) {
        // The limit -1 keeps trailing empty ids, which fail the pattern. For example, "a,b"
        // becomes "a, b", while "a, b" (with a space), "a,," or more than MAX_RULE_IDS ids all
        // give the placeholder.
        String[] ruleIds = ruleIdsHeader.split(",", -1);
        boolean readable = ruleIds.length <= MAX_RULE_IDS
            && java.util.Arrays.stream(ruleIds).allMatch(id -> RULE_ID_PATTERN.matcher(id).matches());
        return readable ? String.join(", ", ruleIds) : "(unreadable rule id)";
    }

    /** Allowed characters and length of a single rule id. */
    private static final Pattern RULE_ID_PATTERN = Pattern.compile("[A-Za-z0-9._:-]{1,100}");

    private static void reportUnexpectedStore(AggregatedHttpResponse r, StoreOptions.Observer storeObserver) {
        // The message includes every response header value along with the status code.
        storeObserver.onFailure("Unexpected response code: %d, (%s)".formatted(r.status().code(), r.headers()));
    }

    private static void reportUnexpectedRestoreHeaders(ResponseHeaders headers, LookupOptions.Observer restoreObserver) {
        // Used by lookupArtifact and by downloadFile, where only the header frame is available when
        // the status is known.
        restoreObserver.onFailure("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    private static RequestOptions requestOptions(NetworkObserver networkObserver, RequestOptionsBuilder builder) {
        // The observer is attached only when the event will be committed, so network data is not
        // collected for discarded events.
        return (networkObserver.shouldCommit() ? NetworkObservingClient.withNetworkObserver(builder, networkObserver) : builder).build();
    }

    private static RequestOptions requestOptions(NetworkObserver networkObserver) {
        return requestOptions(networkObserver, RequestOptions.builder());
    }

    private static RequestOptions requestOptions(NetworkObserver networkObserver, long maxResponseLength) {
        // Only the check-in requests use this overload; every other request keeps the client-wide
        // limit.
        return requestOptions(networkObserver, RequestOptions.builder()
            .maxResponseLength(maxResponseLength));
    }

    private static Path storeRoot(Path workDir) {
        return resolveDirectory(workDir, "store");
    }

    private static Path restoreRoot(Path workDir) {
        return resolveDirectory(workDir, "restore");
    }

    private static Path resolveDirectory(Path workDir, String directoryName) {
        // Both roots sit under a fixed subdirectory of workDir. The preparer is given a creator
        // that makes the whole directory chain on each resolution.
        return DirectoryPreparer.prepare(workDir.resolve(".develocity/artifact-cache").resolve(directoryName),
            p -> UncheckedIo.run(() -> Files.createDirectories(p)));
    }

    @Override
    public void close() {
        // The client factory is closed before the stall watchdog, so open connections are released
        // before downloads stop being watched.
        ArtifactCacheException.execute(clientFactoryCloser::close);
        stallWatchdog.close();
    }

    /**
     * Parses the {@link #TRUST_CLASS_HEADER trust-classification header}, warning once each about an absent or an
     * unreadable header.
     */
    static class TrustClassParser {
        /**
         * Each flag flips once per parser, so each kind of warning appears at most once per
         * client.
         */
        private final AtomicBoolean warnedMissingTrustClass = new AtomicBoolean(false);
        private final AtomicBoolean warnedUnreadableTrustClass = new AtomicBoolean(false);
        private final ConsoleLogger consoleLogger;

        TrustClassParser(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
        }

        Optional<TrustClassification> parseTrustClass(ResponseHeaders headers) {
            // Exact header lookup; a missing header and an unreadable value both give an empty
            // result, each with its own one-time warning.
            String headerValue = headers.get(TRUST_CLASS_HEADER);
            if (headerValue == null) {
                if (warnedMissingTrustClass.compareAndSet(false, true)) {
                    consoleLogger.warn(
                        "Edge did not report an applied trust classification (%s header); entries without one are not counted as trusted", TRUST_CLASS_HEADER);
                }
                return Optional.empty();
            }
            if (TRUSTED_VALUE.equals(headerValue)) {
                return Optional.of(TrustClassification.TRUSTED);
            }
            if (UNTRUSTED_VALUE.equals(headerValue)) {
                return Optional.of(TrustClassification.UNTRUSTED);
            }
            // An unrecognized value is not counted as trusted.
            if (warnedUnreadableTrustClass.compareAndSet(false, true)) {
                consoleLogger.warn(
                    "Edge reported an applied trust classification this CLI cannot read (%s: %s); entries carrying it are not counted as trusted",
                    TRUST_CLASS_HEADER, headerValue);
            }
            return Optional.empty();
        }
    }

    /** Reads the Edge version from responses and fails when it is unknown or below the supported minimum. */
    static class EdgeVersionTracker {
        /**
         * Every response's headers are checked for this name; its absence is warned about once and
         * is not treated as a failure.
         */
        public static final String EDGE_HEADER_NAME = "X-Edge";

        /** Minimum Edge version this CLI works with. */
        static final EdgeVersion MINIMUM_EDGE_VERSION =
            EdgeVersionDefaults.MINIMUM_VERSION;

        private final AtomicBoolean headerMissingReported = new AtomicBoolean(false);
        /**
         * add() returns false for a version string already seen, so the info line is logged once
         * per distinct version.
         */
        private final Set<String> reportedVersions = new CopyOnWriteArraySet<>();

        /** The last Edge version read from an {@value #EDGE_HEADER_NAME} header; empty until one is seen. */
        private final AtomicReference<Optional<EdgeVersion>> currentVersion = new AtomicReference<>(Optional.empty());
        private final ConsoleLogger consoleLogger;
        /**
         * Supplied by RemoteCacheClient, so version failures are recorded in the same
         * terminal-failure slot as 403s.
         */
        private final VersionFailureReporter reportAndFail;

        EdgeVersionTracker(ConsoleLogger consoleLogger, VersionFailureReporter reportAndFail) {
            this.consoleLogger = consoleLogger;
            this.reportAndFail = reportAndFail;
        }

        void recordEdgeVersionLoudly(ResponseHeaders responseHeaders) {
            recordEdgeVersion(responseHeaders, true);
        }

        void recordEdgeVersionQuietly(ResponseHeaders responseHeaders) {
            recordEdgeVersion(responseHeaders, false);
        }

        /** The last Edge version observed - see {@link #currentVersion}. */
        Optional<EdgeVersion> getVersion() {
            return currentVersion.get();
        }

        private void recordEdgeVersion(ResponseHeaders responseHeaders, boolean loud) {
            // A missing header leaves currentVersion as it was and does not fail the operation.
            String versionString = responseHeaders.get(EDGE_HEADER_NAME);
            if (versionString == null) {
                if (headerMissingReported.compareAndSet(false, true)) {
                    consoleLogger.warn("Edge did not return the expected %s header", EDGE_HEADER_NAME);
                }
            } else {
                parseEdgeVersion(versionString, loud);
            }
        }

        private void parseEdgeVersion(String edgeHeaderValue, boolean loud) {
            // An unknown version throws from failVersionCheck before it is stored, so getVersion
            // never returns an unknown version from this path.
            EdgeVersion parsed = EdgeVersion.parse(edgeHeaderValue);
            if (parsed.isUnknown()) {
                failVersionCheck("Could not determine Edge node version from %s header".formatted(EDGE_HEADER_NAME), loud);
            }

            currentVersion.set(Optional.of(parsed));
            // The version is stored on every response, even one already logged, so getVersion
            // reflects the latest response.
            if (reportedVersions.add(formatEdgeVersion(parsed))) {
                consoleLogger.info("Edge returns expected %s header: %s", EDGE_HEADER_NAME, formatEdgeVersion(parsed));
            }

            // The too-old version is stored before this check throws, so getVersion can still
            // report it after the failure.
            if (!parsed.isAtLeast(MINIMUM_EDGE_VERSION)) {
                failVersionCheck("Incompatible Edge node version: Edge node version %s is not compatible with this CLI. Minimum required Edge version: %s. Please upgrade the Edge node."
                    .formatted(formatEdgeVersion(parsed), formatEdgeVersion(MINIMUM_EDGE_VERSION)), loud);
            }
        }

        private void failVersionCheck(String message, boolean loud) {
            TerminalArtifactCacheException ex = new TerminalArtifactCacheException(message);
            // The reporter logs an error with the exception when loud and at debug level
            // otherwise; report returns the exception to throw.
            throw reportAndFail.report(ex, RemoteCacheClient.forbiddenReporter(consoleLogger, ex, loud));
        }

        @FunctionalInterface
        interface VersionFailureReporter {
            /** Reports the failure and returns the exception to throw. */
            RuntimeException report(TerminalArtifactCacheException ex, Consumer<String> consoleReporter);
        }
    }

    static String formatEdgeVersion(EdgeVersion edgeVersion) {
        // Formats only the three numeric parts; for example, major 1, minor 2 and micro 3 give
        // "1.2.3".
        return "%d.%d.%d".formatted(edgeVersion.getMajor(), edgeVersion.getMinor(), edgeVersion.getMicro());
    }

    /** Whether a known Edge version was obtained. */
    static boolean isKnownVersion(Optional<EdgeVersion> version) {
        // Both an empty Optional and a version that parsed as unknown count as not known.
        return version.filter(v -> !v.isUnknown()).isPresent();
    }

    /** The observed Edge version as text, or "unknown" when it was never obtained. */
    static String versionOrUnknown(Optional<EdgeVersion> version) {
        // Used for messages; an absent version or one that parsed as unknown both show as
        // UNKNOWN_VALUE.
        return isKnownVersion(version) ? formatEdgeVersion(version.get()) : UNKNOWN_VALUE;
    }

    /** The bundled CLI version as text, or "unknown" when it is not known. */
    static String cliVersionOrUnknown() {
        return CLI_VERSION.orElse(UNKNOWN_VALUE);
    }

    /** The reason, or "none reported" when it is absent or {@code REASON_NONE}. */
    static Object reasonOrNone(@Nullable String reason) {
        // Otherwise the reason text itself is returned, so it appears in the formatted message.
        return (reason == null || reason.equals(EdgeRejectionReason.REASON_NONE.name())) ? "none reported" : reason;
    }

    /**
     * The user-facing message for an Edge 403 (forbidden): a version message when the Edge rejected the CLI version,
     * a generic denial otherwise.
     */
    private static String forbiddenMessage(ResponseHeaders headers) {
        // The same header check decides recordReporter's text and the sufficientMessage flag, so
        // this version message is the one repeated on later short-circuits.
        if (isCliVersionBelowMinimum(headers)) {
            return "This Artifact Cache CLI version (%s) is not compatible with the configured Edge node. See %s to check your version and upgrade."
                .formatted(cliVersionOrUnknown(), TROUBLESHOOTING_CLI_VERSION_URL);
        }
        return "Access to the remote cache was denied by the Edge node (HTTP 403)";
    }
}
