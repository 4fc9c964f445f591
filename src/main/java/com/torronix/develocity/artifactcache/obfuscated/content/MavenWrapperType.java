/*
 * Element type of the Maven wrapper distributions below the Maven home (~/.m2). It belongs to the
 * setup cache.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

public enum MavenWrapperType implements ElementType.ElementTypeSpec {
    MAVEN_WRAPPER_DISTRIBUTION;

    @Override
    public String typeName() {
        return "maven-wrapper-distribution";
    }

    @Override
    public String pathPattern() {
        return "wrapper/dists/";
    }

    @Override
    public EntryType entryType() {
        return EntryType.SETUP_CACHE_ENTRY;
    }

    @Override
    public ContentRootKind rootKind() {
        return ContentRootKind.MAVEN_M2;
    }
}
