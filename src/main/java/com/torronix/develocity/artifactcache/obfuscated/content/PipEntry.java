/*
 * Element types of the pip cache: the HTTP response caches of older and newer pip versions and
 * the locally built wheels. All belong to the artifact cache.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

public enum PipEntry implements ElementType.ElementTypeSpec {
    PIP_HTTP("pip-http", "http/"),
    PIP_HTTP_V2("pip-http-v2", "http-v2/"),
    PIP_WHEELS("pip-wheels", "wheels/");

    private final String typeName;
    private final String pathPattern;

    PipEntry(String typeName, String pathPattern) {
        this.typeName = typeName;
        this.pathPattern = pathPattern;
    }

    @Override
    public String typeName() {
        return typeName;
    }

    @Override
    public String pathPattern() {
        return pathPattern;
    }

    @Override
    public EntryType entryType() {
        return EntryType.ARTIFACT_CACHE_ENTRY;
    }

    @Override
    public ContentRootKind rootKind() {
        return ContentRootKind.PIP_CACHE;
    }
}
