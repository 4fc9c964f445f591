/*
 * One Docker image row of a manifest: the image reference, the descriptor of its image manifest
 * (media type, digest and size) and the digests of the blobs it uses, config and layers.
 * allDigests names every blob the image needs, the manifest included.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.obfuscation.KeepRecord;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@KeepRecord
public record FileEntry(String reference, String mediaType, String digest, long size, List<String> blobDigests) {

    private static final Pattern SHA256_DIGEST = Pattern.compile("sha256:[0-9a-f]{64}");

    /** The manifest digest followed by the blob digests, without repeats. */
    public Set<String> allDigests() {
        Set<String> digests = new LinkedHashSet<>();
        digests.add(digest);
        digests.addAll(blobDigests);
        return digests;
    }

    /** Whether every digest is a SHA-256 digest, so it can name a file of a blob layout. */
    public boolean hasWellFormedDigests() {
        return allDigests().stream().allMatch(d -> d != null && SHA256_DIGEST.matcher(d).matches());
    }
}
