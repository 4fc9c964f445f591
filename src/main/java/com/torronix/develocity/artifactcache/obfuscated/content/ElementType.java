/*
 * The type of a cached element. An ElementTypeSpec is a kind of content stored below a content
 * root, found by its path pattern; the known specs are the constants of the per-tool enums, and a
 * type name read from a manifest that this client does not know becomes an UnknownElementType.
 * Image is a manifest stored on its own. Each type names its entry type, which sets the prefix of
 * the entry-type header.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;

import java.util.Arrays;
import java.util.stream.Stream;

public sealed interface ElementType permits ElementType.ElementTypeSpec, ElementType.Image {

    /** Name of the type in manifests and events, e.g. "npm-content-v2". */
    String typeName();

    /** Path pattern of the type's elements, relative to the content root. */
    String pathPattern();

    EntryType entryType();

    /** Value of the entry-type header: the entry type's prefix and the type name, e.g. "ac:pip-wheels". */
    default String headerValue() {
        return entryType().getHeaderPrefix().map(prefix -> prefix + ":" + typeName()).orElse(typeName());
    }

    sealed interface ElementTypeSpec extends ElementType
        permits GradleWrapperType, MavenWrapperType, NpmEntry, PipEntry, ToolContentType, UnknownElementType {

        ContentRootKind rootKind();

        /** Unknown types are read from manifests but never restored. */
        default boolean isRestorable() {
            return true;
        }

        default String getName() {
            return typeName();
        }

        /** Every known spec. */
        static ElementTypeSpec[] values() {
            return Stream.of(GradleWrapperType.values(), MavenWrapperType.values(), NpmEntry.values(), PipEntry.values(), ToolContentType.values())
                .flatMap(Stream::of)
                .toArray(ElementTypeSpec[]::new);
        }

        /** Looks a manifest type name up; Jackson also uses this for map keys. */
        @JsonCreator
        static ElementTypeSpec fromString(String typeName) {
            return Arrays.stream(values())
                .filter(spec -> spec.typeName().equals(typeName))
                .findFirst()
                .orElseGet(() -> new UnknownElementType(typeName));
        }
    }

    /**
     * A type name this client does not know. ManifestParser drops such groups, so the type has no
     * root kind and no path and is never restored.
     */
    record UnknownElementType(String typeName) implements ElementTypeSpec {

        @Override
        public String pathPattern() {
            return "";
        }

        @Override
        public EntryType entryType() {
            return EntryType.ARTIFACT_CACHE_ENTRY;
        }

        @Override
        public @Nullable ContentRootKind rootKind() {
            return null;
        }

        @Override
        public boolean isRestorable() {
            return false;
        }
    }

    /** A manifest, stored by name outside every content root. */
    record Image() implements ElementType {

        private static final Image IMAGE = new Image();

        public static Image image() {
            return IMAGE;
        }

        @Override
        public String typeName() {
            return "image";
        }

        @Override
        public String pathPattern() {
            return "";
        }

        @Override
        public EntryType entryType() {
            return EntryType.IMAGE_ENTRY;
        }
    }
}
