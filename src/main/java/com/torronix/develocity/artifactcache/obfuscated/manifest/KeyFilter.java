/*
 * Record holding a list of string keys. Unlike PrefixFilter.create, of stores the given list as
 * is, so the record and the caller share the same list.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.archive.Described;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record KeyFilter(List<String> keys) implements Described {

    public static KeyFilter of(List<String> keys) {
        return new KeyFilter(keys);
    }

}
