/*
 * A version 2 manifest, as bound by Jackson: its metadata, the element groups of each static
 * content root kind and of each dynamic (per-workspace) root, the Docker images and builder images
 * (an absent builder image list reads as empty), and the manifest hash. Element groups are kept in
 * maps ordered by type name, because the known element types are constants of several enums and
 * unknown ones are records.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.WorkspaceRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ElementTypeSpec;
import com.torronix.develocity.artifactcache.obfuscated.docker.FileEntry;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

@KeepRecord
public record EntryMetadata(
    int version,
    Metadata metadata,
    @JsonDeserialize(contentAs = ContentTypeMap.class)
    Map<ContentRootKind, TreeMap<ElementTypeSpec, ElementGroup>> cacheEntries,
    Map<WorkspaceRootType, List<DynamicRoot>> dynamicContentRoots,
    Optional<List<FileEntry>> dockerImages,
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    List<FileEntry> dockerBuilderImages,
    String hash
) {

    /** A manifest without builder images. */
    public EntryMetadata(int version, Metadata metadata, Map<ContentRootKind, TreeMap<ElementTypeSpec, ElementGroup>> cacheEntries,
                         Map<WorkspaceRootType, List<DynamicRoot>> dynamicContentRoots, Optional<List<FileEntry>> dockerImages, String hash) {
        this(version, metadata, cacheEntries, dynamicContentRoots, dockerImages, List.of(), hash);
    }

    /** An empty map of element groups, ordered by type name. */
    public static TreeMap<ElementTypeSpec, ElementGroup> createContentTypeMap() {
        return new ContentTypeMap();
    }

    /** @param migratedFrom the version the manifest was migrated from, if any */
    @KeepRecord
    public record Metadata(Instant inceptionDate, Instant creationDate, int generation, Optional<Integer> migratedFrom) {
    }

    @KeepRecord
    public record ElementGroup(Stats metadata, List<CacheEntry> entries) {
    }

    /** Size and file count are -1 when unknown. */
    @KeepRecord
    public record Stats(Instant inceptionDate, long size, long files, int generation) {
    }

    /** One cached element: its cache key and its path relative to the content root. */
    @KeepRecord
    public record CacheEntry(String key, String path) {
    }

    /** The element groups of one dynamic root, named by its path. */
    @KeepRecord
    public record DynamicRoot(String root, @JsonDeserialize(as = ContentTypeMap.class) TreeMap<ElementTypeSpec, ElementGroup> cacheEntries) {
    }

    /** Lets Jackson create maps with the type-name order. */
    static final class ContentTypeMap extends TreeMap<ElementTypeSpec, ElementGroup> {
        ContentTypeMap() {
            super(Comparator.comparing(ElementType::typeName));
        }
    }
}
