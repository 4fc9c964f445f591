/*
 * Element types of the npm cache: the content-v2 store of package tarballs and the index-v5
 * buckets that point into it. Both belong to the artifact cache.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

public enum NpmEntry implements ElementType.ElementTypeSpec {
    NPM_CONTENT_V2("npm-content-v2", "_cacache/content-v2"),
    NPM_INDEX_V5("npm-index-v5", "_cacache/index-v5");

    private final String typeName;
    private final String relativePath;

    NpmEntry(String typeName, String relativePath) {
        this.typeName = typeName;
        this.relativePath = relativePath;
    }

    @Override
    public String typeName() {
        return typeName;
    }

    /** The directory of the type's elements, relative to the npm cache. */
    public String relativePath() {
        return relativePath;
    }

    @Override
    public String pathPattern() {
        return relativePath + "/";
    }

    @Override
    public EntryType entryType() {
        return EntryType.ARTIFACT_CACHE_ENTRY;
    }

    @Override
    public ContentRootKind rootKind() {
        return ContentRootKind.NPM_CACHE;
    }
}
