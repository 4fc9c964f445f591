/*
 * Holds the settings the cache requests of one command run with: the HTTP mode, the Edge response
 * timeout and the cap on Edge connections (0 keeps the HTTP client's default), along with the
 * environment that internal tuning variables are read from. The settings are recorded once as a
 * JFR event when they are built.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.archive.HttpMode;
import com.torronix.develocity.artifactcache.obfuscated.events.CacheRequestOptionsEvent;

import java.time.Duration;
import java.util.Map;

public class CacheRequestOptions {

    static final HttpMode DEFAULT_HTTP_MODE = HttpMode.HTTP1_COMPATIBILITY;
    static final Duration DEFAULT_EDGE_RESPONSE_TIMEOUT = Duration.ofSeconds(60);

    private final HttpMode httpMode;
    /** The Edge response timeout. */
    public final Duration edgeResponseTimeout;
    /** The maximum number of Edge connections, or 0 for the client's default. */
    public final int maxEdgeConnections;
    public final Map<String, String> environment;

    CacheRequestOptions(HttpMode httpMode, Duration edgeResponseTimeout, int maxEdgeConnections, Map<String, String> environment) {
        this.httpMode = httpMode;
        this.edgeResponseTimeout = edgeResponseTimeout;
        this.maxEdgeConnections = maxEdgeConnections;
        this.environment = environment;
    }

    public static CacheRequestOptions fromEnvironment(Map<String, String> environment) {
        CacheRequestOptions options = new CacheRequestOptions(DEFAULT_HTTP_MODE, DEFAULT_EDGE_RESPONSE_TIMEOUT, 0, environment);
        CacheRequestOptionsEvent event = new CacheRequestOptionsEvent();
        if (event.shouldCommit()) {
            event.httpMode = options.httpMode.name();
            event.edgeResponseTimeout = options.edgeResponseTimeout.toString();
            event.maxEdgeConnections = options.maxEdgeConnections;
            event.commit();
        }
        return options;
    }

    public HttpMode httpMode() {
        return httpMode;
    }
}
