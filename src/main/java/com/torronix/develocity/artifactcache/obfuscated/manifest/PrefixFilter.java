/*
 * Record holding a list of string prefixes. create stores an unmodifiable List.copyOf copy, so
 * later changes to the caller's list are not seen, and null elements are rejected.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.archive.Described;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record PrefixFilter(List<String> prefixes) implements Described {

    public static PrefixFilter create(List<String> prefixes) {
        return new PrefixFilter(List.copyOf(prefixes));
    }

}
