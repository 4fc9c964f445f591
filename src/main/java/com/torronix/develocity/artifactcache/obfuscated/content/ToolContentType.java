/*
 * Element types of the content roots that hold one kind of content each: the Maven local
 * repository (artifact cache), and the Cypress binaries, Playwright browsers and Sonar user home
 * (setup cache). Each takes the whole root, so its path pattern is empty.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

public enum ToolContentType implements ElementType.ElementTypeSpec {
    MAVEN_REPOSITORY("maven-repository", EntryType.ARTIFACT_CACHE_ENTRY, ContentRootKind.MAVEN_REPOSITORY),
    CYPRESS_BINARY("cypress-binary", EntryType.SETUP_CACHE_ENTRY, ContentRootKind.CYPRESS_CACHE),
    PLAYWRIGHT_BROWSERS("playwright-browsers", EntryType.SETUP_CACHE_ENTRY, ContentRootKind.PLAYWRIGHT),
    SONAR_HOME("sonar-home", EntryType.SETUP_CACHE_ENTRY, ContentRootKind.SONAR);

    private final String typeName;
    private final EntryType entryType;
    private final ContentRootKind rootKind;

    ToolContentType(String typeName, EntryType entryType, ContentRootKind rootKind) {
        this.typeName = typeName;
        this.entryType = entryType;
        this.rootKind = rootKind;
    }

    @Override
    public String typeName() {
        return typeName;
    }

    @Override
    public String pathPattern() {
        return "";
    }

    @Override
    public EntryType entryType() {
        return entryType;
    }

    @Override
    public ContentRootKind rootKind() {
        return rootKind;
    }
}
