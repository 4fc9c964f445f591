/*
 * The OCI image layout the restored images are kept in: where a blob lives under the layout
 * directory, the index.json naming a set of images, and the docker save manifest.json that can be
 * built for an image whose manifest is a single-platform image manifest.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torronix.develocity.artifactcache.obfuscated.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class BlobLayout {

    private static final String INDEX_MEDIA_TYPE = "application/vnd.oci.image.index.v1+json";
    private static final String NAME_ANNOTATION = "io.containerd.image.name";

    private BlobLayout() {
    }

    /**
     * The file of a blob: {@code sha256:abc} lives at {@code <layoutDir>/blobs/sha256/abc}.
     */
    public static Path blobPath(Path layoutDir, String digest) {
        int colon = digest.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Not a blob digest: '" + digest + "'");
        }
        return layoutDir.resolve("blobs").resolve(digest.substring(0, colon)).resolve(digest.substring(colon + 1));
    }

    /**
     * An OCI index listing the manifest of each row, named by the row's reference.
     */
    public static String indexJson(List<FileEntry> rows) {
        ObjectNode index = Json.mapper().createObjectNode();
        index.put("schemaVersion", 2);
        index.put("mediaType", INDEX_MEDIA_TYPE);
        ArrayNode manifests = index.putArray("manifests");
        for (FileEntry row : rows) {
            ObjectNode descriptor = manifests.addObject();
            descriptor.put("mediaType", row.mediaType());
            descriptor.put("digest", row.digest());
            descriptor.put("size", row.size());
            descriptor.putObject("annotations").put(NAME_ANNOTATION, row.reference());
        }
        return index.toString();
    }

    /**
     * The docker save manifest.json for the row, with its config and layers as paths in the layout; empty when the
     * row's manifest is an index of several platforms, which that format cannot describe.
     *
     * @throws ImageArchive.CorruptImageException if the manifest blob is not a JSON image manifest
     */
    public static Optional<String> manifestJson(Path layoutDir, FileEntry row) throws IOException {
        JsonNode manifest;
        try {
            manifest = Json.mapper().readTree(Files.readAllBytes(blobPath(layoutDir, row.digest())));
        } catch (IOException e) {
            throw new ImageArchive.CorruptImageException("Unreadable manifest " + row.digest() + " of '" + row.reference() + "'", e);
        }
        if (manifest.has("manifests")) {
            return Optional.empty();
        }
        if (!manifest.path("config").path("digest").isTextual() || !manifest.path("layers").isArray()) {
            throw new ImageArchive.CorruptImageException("Manifest " + row.digest() + " of '" + row.reference() + "' names no config or layers", null);
        }
        ObjectNode image = Json.mapper().createObjectNode();
        image.put("Config", layoutPath(manifest.path("config").path("digest").asText()));
        ArrayNode tags = image.putArray("RepoTags");
        // A reference by digest is no tag; the image is then named through index.json alone.
        if (!row.reference().contains("@")) {
            tags.add(row.reference());
        }
        ArrayNode layers = image.putArray("Layers");
        for (JsonNode layer : manifest.path("layers")) {
            layers.add(layoutPath(layer.path("digest").asText()));
        }
        return Optional.of(Json.mapper().createArrayNode().add(image).toString());
    }

    /**
     * A blob's path relative to the layout directory, as it is named inside an archive.
     */
    private static String layoutPath(String digest) {
        return "blobs/" + digest.replace(':', '/');
    }
}
