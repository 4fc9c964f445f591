/*
 * The base URI of a remote cache service; sub-paths are resolved against it.
 */
package com.torronix.develocity.artifactcache.obfuscated.endpoint;

import java.net.URI;

public final class CacheEndpoint {

    public final URI uri;

    public CacheEndpoint(URI uri) {
        this.uri = uri;
    }

    public CacheEndpoint resolve(String... segments) {
        String base = uri.toString().endsWith("/") ? uri.toString() : uri + "/";
        return new CacheEndpoint(URI.create(base + String.join("/", segments) + "/"));
    }

}
