/*
 * Element type of the Gradle wrapper distributions below the Gradle user home. It belongs to the
 * setup cache.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

public enum GradleWrapperType implements ElementType.ElementTypeSpec {
    GRADLE_WRAPPER;

    @Override
    public String typeName() {
        return "gradle-wrapper";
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
        return ContentRootKind.GRADLE_USER_HOME;
    }
}
