/*
 * Who is checking in: the client name, its version, the Edge API version it speaks and any
 * capabilities, sent as the X-Develocity-Client header value. Every part must be a non-empty run
 * of printable ASCII without spaces, commas or semicolons, so the header value can be split again;
 * the constructor rejects anything else.
 */
package com.torronix.develocity.artifactcache.obfuscated.handshake;

import java.util.List;
import java.util.regex.Pattern;

public record ClientIdentity(String name, String version, String apiVersion, List<String> capabilities) {

    private static final Pattern PART_PATTERN = Pattern.compile("[!-~&&[^,;\\s]]+");

    public ClientIdentity {
        requireEncodable("client name", name);
        requireEncodable("client version", version);
        requireEncodable("API version", apiVersion);
        capabilities.forEach(c -> requireEncodable("capability", c));
        capabilities = List.copyOf(capabilities);
    }

    /**
     * For example "artifact-cache-cli/1.0.0; api=1", followed by "; capabilities=a,b" when there
     * are capabilities.
     */
    public String headerValue() {
        String value = name + "/" + version + "; api=" + apiVersion;
        return capabilities.isEmpty() ? value : value + "; capabilities=" + String.join(",", capabilities);
    }

    private static void requireEncodable(String part, String value) {
        if (!PART_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("The " + part + " '" + value + "' cannot be encoded into the X-Develocity-Client header");
        }
    }
}
