/*
 * Lists three entry kinds, each with an optional header prefix; image entries have none, which
 * getHeaderPrefix returns as an empty Optional.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Optional;

public enum EntryType {
    IMAGE_ENTRY(null),
    ARTIFACT_CACHE_ENTRY("ac"),
    SETUP_CACHE_ENTRY("sc");

    private final @Nullable String headerPrefix;

    EntryType(@Nullable String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    public Optional<String> getHeaderPrefix() {
        return Optional.ofNullable(headerPrefix);
    }
}
