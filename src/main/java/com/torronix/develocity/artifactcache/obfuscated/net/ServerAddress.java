/*
 * The address of a remote server given on the command line. parse accepts only absolute http or
 * https URLs with a host and throws IllegalArgumentException for anything else; a trailing slash
 * is dropped so that paths can be appended.
 */
package com.torronix.develocity.artifactcache.obfuscated.net;

import java.net.URI;
import java.net.URISyntaxException;

public final class ServerAddress {

    private final URI address;

    private ServerAddress(URI address) {
        this.address = address;
    }

    public static ServerAddress parse(String text) {
        URI uri;
        try {
            uri = new URI(text.endsWith("/") ? text.substring(0, text.length() - 1) : text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server address: " + text, e);
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Server address must use http or https: " + text);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Server address has no host: " + text);
        }
        return new ServerAddress(uri);
    }

    public URI getAddress() {
        return address;
    }

    public String getHostName() {
        return address.getHost();
    }

    @Override
    public String toString() {
        return address.toString();
    }
}
