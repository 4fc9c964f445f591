/*
 * Reads a JSON manifest from a file or a string and turns it into EntryMetadata, choosing a path
 * by its integer "version" field. Version 1 is bound to ManifestV1 and migrated; version 2 is
 * bound directly and then cleaned. Cleaning drops Docker image entries that fail
 * FileEntry.hasWellFormedDigests and element groups whose type is unknown. When a logger is given,
 * each drop is logged as a warning. Every read or bind failure reaches the caller as an
 * UncheckedIOException.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.docker.FileEntry;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentTypeMatchers;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@SuppressWarnings("ClassCanBeRecord")
public final class ManifestParser {

    /**
     * Shared instance with no logger, so its drops happen silently.
     */
    private static final ManifestParser DEFAULT = new ManifestParser(null);

    /**
     * Used only when migrating version 1 manifests, to map each root and path to an element type.
     */
    private final ContentTypeMatchers contentTypeMatchers = ContentTypeMatchers.standard();

    @Nullable
    private final ConsoleLogger logger;

    public ManifestParser(@Nullable ConsoleLogger logger) {
        this.logger = logger;
    }

    public static ManifestParser getInstance() {
        return DEFAULT;
    }

    public EntryMetadata parseFile(Path manifestPath) {
        return parseNode(() -> JsonMapper.readFile(manifestPath, JsonNode.class));
    }

    public EntryMetadata parseString(String manifestSnapshot) {
        return parseNode(() -> JsonMapper.readString(manifestSnapshot, JsonNode.class));
    }

    /**
     * Lets file and string input share one version dispatch and one error wrapping.
     * JsonParseException is an IOException, so a missing or unsupported version is wrapped like
     * any other read failure, and an UncheckedIOException is rewrapped around its cause so callers
     * see one message.
     */
    private EntryMetadata parseNode(Supplier<JsonNode> nodeSource) {
        try {
            JsonNode node = nodeSource.get();
            // A missing "version" field, or one that is not numeric, fails here; a number other
            // than 1 or 2 (for example 3) fails in the default branch.
            int version = getManifestVersion(node);
            return switch (version) {
                case 1 -> migrateV1(JsonMapper.mapper().treeToValue(node, ManifestV1.class));
                case 2 -> parseV2(node);
                default -> throw new JsonParseException("Unsupported image version: " + version);
            };
        } catch (UncheckedIOException e) {
            throw new UncheckedIOException("Failed to parse image file", e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to parse image file", e);
        }
    }

    private EntryMetadata parseV2(JsonNode manifestNode) throws IOException {
        // Digests are filtered first; the element pass rebuilds the maps only when
        // hasUnknownElements finds something, so clean manifests keep the maps Jackson built.
        EntryMetadata metadata = dropMalformedDigests(JsonMapper.mapper().treeToValue(manifestNode, EntryMetadata.class));
        if (hasUnknownElements(metadata)) {
            return dropUnknownElements(metadata);
        } else {
            return metadata;
        }
    }

    /**
     * Drops Docker image entries whose digests are not well-formed SHA-256 digests.
     */
    private EntryMetadata dropMalformedDigests(EntryMetadata metadata) {
        var images = metadata.dockerImages()
            .map(list -> filterDigests(list, "Docker image"));

        var builderImages = filterDigests(metadata.dockerBuilderImages(), "Docker builder image");

        // Compares counts, not contents: filtering only removes entries, so equal sizes mean
        // nothing was dropped and the original instance is returned. Two empty Optionals compare
        // equal.
        if (images.map(List::size).equals(metadata.dockerImages().map(List::size)) &&
            builderImages.size() == metadata.dockerBuilderImages().size()
        ) {
            return metadata;
        } else {
            return new EntryMetadata(
                metadata.version(),
                metadata.metadata(),
                metadata.cacheEntries(),
                metadata.dynamicContentRoots(),
                images,
                builderImages,
                metadata.hash()
            );
        }
    }

    private List<FileEntry> filterDigests(List<FileEntry> entries, String imageKind) {
        // partitioningBy always fills both the true and false keys, so both get calls below return
        // a list even for empty input.
        var partitioned = entries.stream().collect(Collectors.partitioningBy(FileEntry::hasWellFormedDigests));

        partitioned.get(false).forEach(image -> logWarning(
            "Ignoring %s '%s' while parsing image v2, its digests are not SHA-256"
                .formatted(imageKind, image.reference())
        ));

        // Returns an unmodifiable copy of the entries that passed.
        return List.copyOf(partitioned.get(true));
    }

    /**
     * Scans static and dynamic roots and stops at the first unknown element type.
     */
    private static boolean hasUnknownElements(EntryMetadata metadata) {
        for (var group : metadata.cacheEntries().values()) {
            for (var type : group.keySet()) {
                if (type instanceof ElementType.UnknownElementType) {
                    return true;
                }
            }
        }

        for (var group : metadata.dynamicContentRoots().values()) {
            for (var dynamicRoot : group) {
                for (var type : dynamicRoot.cacheEntries().keySet()) {
                    if (type instanceof ElementType.UnknownElementType) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private EntryMetadata dropUnknownElements(EntryMetadata metadata) {
        var cacheEntries = new EnumMap<ContentRootType.ContentRootKind, TreeMap<ElementType.ElementTypeSpec, EntryMetadata.ElementGroup>>(ContentRootType.ContentRootKind.class);
        // A static root type is kept even when all its groups are dropped, so it can end with an
        // empty map, unlike dynamic roots below.
        metadata.cacheEntries().forEach((rootType, elementGroups) -> {
            var groups = EntryMetadata.createContentTypeMap();
            elementGroups.forEach((elementType, group) -> {
                if (elementType instanceof ElementType.UnknownElementType) {
                    logWarning(
                        "Ignoring unknown content element type for root %s while parsing image v2".formatted(rootType.name())
                    );
                } else {
                    groups.put(elementType, group);
                }
            });
            cacheEntries.put(rootType, groups);
        });

        var dynamicRoots = new EnumMap<ContentRootType.WorkspaceRootType, List<EntryMetadata.DynamicRoot>>(ContentRootType.WorkspaceRootType.class);
        metadata.dynamicContentRoots().forEach((rootType, rootsOfType) -> {
            var keptRoots = new ArrayList<EntryMetadata.DynamicRoot>();
            for (var dynamicRoot : rootsOfType) {
                var knownGroups = EntryMetadata.createContentTypeMap();
                dynamicRoot.cacheEntries().forEach((elementType, group) -> {
                    if (elementType instanceof ElementType.UnknownElementType) {
                        logWarning(
                            "Ignoring unknown content element type for dynamic root %s (root: %s) while parsing image v2"
                                .formatted(rootType.name(), dynamicRoot.root())
                        );
                    } else {
                        knownGroups.put(elementType, group);
                    }
                });
                // A dynamic root left with no known groups is omitted, and a root type with no
                // remaining dynamic roots is left out of the map.
                if (!knownGroups.isEmpty()) {
                    keptRoots.add(new EntryMetadata.DynamicRoot(dynamicRoot.root(), knownGroups));
                }
            }
            if (!keptRoots.isEmpty()) {
                dynamicRoots.put(rootType, keptRoots);
            }
        });

        return new EntryMetadata(
            metadata.version(),
            metadata.metadata(),
            cacheEntries,
            dynamicRoots,
            metadata.dockerImages(),
            metadata.dockerBuilderImages(),
            metadata.hash()
        );
    }

    /**
     * Each version 1 file entry is given an element type by matching its root and path; entries
     * with no match are warned about and skipped. A LinkedHashMap keeps entries of each type in
     * first-seen order before they are copied into the content type map. Every group gets the same
     * fixed Stats, built from the version 1 inception date.
     */
    private EntryMetadata migrateV1(ManifestV1 v1) {
        var cacheEntries = new EnumMap<ContentRootType.ContentRootKind, TreeMap<ElementType.ElementTypeSpec, EntryMetadata.ElementGroup>>(ContentRootType.ContentRootKind.class);

        v1.cacheEntries().forEach((rootType, files) -> {
            var elementEntries = new LinkedHashMap<ElementType.ElementTypeSpec, List<EntryMetadata.CacheEntry>>();
            files.forEach(entry -> {
                var elementType = contentTypeMatchers.findElementType(rootType, entry.path());
                if (elementType.isEmpty()) {
                    logWarning(
                        "Ignoring unknown content element type for root %s while migrating image v1 (path: %s)".formatted(
                            rootType.name(), entry.path()
                        )
                    );
                    return;
                }
                elementEntries.computeIfAbsent(elementType.get(), ignored -> new ArrayList<>())
                    .add(new EntryMetadata.CacheEntry(entry.key(), entry.path()));
            });
            var elementGroups = EntryMetadata.createContentTypeMap();
            elementEntries.forEach((elementType, entries) -> {
                elementGroups.put(elementType,
                    new EntryMetadata.ElementGroup(
                        new EntryMetadata.Stats(v1.metadata().inceptionDate(), -1, -1, 1),
                        entries
                    )
                );
            });

            cacheEntries.put(rootType, elementGroups);
        });

        // The result is stamped version 2, with no dynamic roots and no Docker images.
        return new EntryMetadata(
            2,
            new EntryMetadata.Metadata(
                v1.metadata().inceptionDate(),
                v1.metadata().creationDate(),
                v1.metadata().generation(),
                Optional.of(1)
            ),
            cacheEntries,
            new EnumMap<>(ContentRootType.WorkspaceRootType.class),
            Optional.empty(),
            v1.hash()
        );
    }

    private static int getManifestVersion(JsonNode root) throws JsonParseException {
        // Read from the root node only; nested "version" fields are ignored.
        JsonNode version = root.get("version");
        if (version != null && version.canConvertToInt()) {
            return version.intValue();
        }
        throw new JsonParseException("Manifest version is missing");
    }

    private void logWarning(String message) {
        // With no logger, warnings are dropped silently.
        if (logger != null) {
            logger.warn(message);
        }
    }

}
