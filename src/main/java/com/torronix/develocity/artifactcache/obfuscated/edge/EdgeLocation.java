/*
 * An Edge node the cache talks to: the endpoint requests are sent to, and details such as the
 * name shown to the user.
 */
package com.torronix.develocity.artifactcache.obfuscated.edge;

import com.torronix.develocity.artifactcache.obfuscated.endpoint.CacheEndpoint;

public record EdgeLocation(CacheEndpoint endpoint, Details details) {

    public Details getDetails() {
        return details;
    }

    public record Details(String name) {

        public String getName() {
            return name;
        }

    }

}
