/*
 * Declares the asynchronous operations a cache backend offers: a decision on whether caching is
 * allowed and trusted, an existence check that returns size quotas for a list of keys, storing values,
 * uploading and downloading files, and looking up which key matches. Most results are futures,
 * with booleans reporting the outcome of each store or transfer. Path helpers resolve and
 * normalize entry locations. Two size-limit records apply the same inclusive maximum-size check,
 * one with optional storage size and one with per-key sizes.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheResource;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactOptions;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.options.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.storage.StorageSpec;
import com.torronix.develocity.artifactcache.obfuscated.version.EdgeVersion;

import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

interface CacheOperations extends ArtifactCacheResource {

    Optional<EdgeLocation> getEdgeLocation();

    Optional<EdgeVersion> getEdgeVersion();

    /**
     * Completes with whether caching is allowed, whether it is trusted and an optional storage
     * classification.
     */
    CompletableFuture<CacheDecision> getDecision();

    /**
     * The quota returned holds a size per key in its map, along with an optional maximum artifact
     * size.
     */
    CompletableFuture<ArtifactSizeQuota> checkExistence(List<String> cacheKeys);

    CompletableFuture<Boolean> putValue(String cacheKey, String value, StoreOptions.Observer storeObserver);

    /**
     * Takes the archive's size and the operation ID of the upload.
     */
    CompletableFuture<Boolean> uploadFile(ElementType elementType, String cacheKey, Path archive, long entrySize, StoreOptions.Observer storeObserver, Optional<ArtifactOptions> options, long operationId);

    /**
     * Completes empty when none of the keys match; otherwise with the matched key and the
     * manifest's JSON text.
     */
    CompletableFuture<Optional<KeyedArtifact>> lookupArtifact(List<String> cacheKeys, LookupOptions.Observer restoreObserver);

    CompletableFuture<Boolean> downloadFile(ElementType elementType, String cacheKey, Path targetDir, LookupOptions.Observer restoreObserver, String relativePath, Executor executor);

    Path resolveEntry(Path workDir, String archiveName);

    Path resolveLocal(Path workDir, String fileName);

    Path resolveImageFile(Path workDir);

    /**
     * Shared by both size records so callers can check an artifact's byte size without knowing
     * which record they hold.
     */
    interface SizeLimit {

        boolean fitsSizeLimit(long artifactSize);

        Optional<StorageSize> maxSize();

    }

    record CacheDecision(boolean allowed, boolean trusted, Optional<StorageSpec> classification) {

        /**
         * Rejected only when both flags are false; allowed=false with trusted=true is not
         * rejected.
         */
        boolean isRejected() {
            return !allowed && !trusted;
        }

        public boolean allowed() {
            return allowed;
        }

        public boolean trusted() {
            return trusted;
        }

        public Optional<StorageSpec> classification() {
            return classification;
        }

    }

    /**
     * The factories keep bounded and storageSize consistent: ofSized sets true with a storage
     * size, ofUnsized sets false with none.
     */
    record ArtifactSizeLimit(
            boolean bounded,
            Optional<StorageSize> maxSize,
            Optional<StorageSize> storageSize
    ) implements CacheOperations.SizeLimit {

        static ArtifactSizeLimit ofSized(Optional<StorageSize> maxArtifactSize, StorageSize storageSize) {
            return new ArtifactSizeLimit(true, maxArtifactSize, Optional.of(storageSize));
        }

        static ArtifactSizeLimit ofUnsized(Optional<StorageSize> maxArtifactSize) {
            return new ArtifactSizeLimit(false, maxArtifactSize, Optional.empty());
        }

        @Override
        public boolean fitsSizeLimit(long artifactSize) {
            // With no maximum, every size fits; otherwise the limit is inclusive, so with a
            // maximum of 100 bytes, 100 fits and 101 does not.
            return maxSize.isEmpty() || artifactSize <= maxSize.get().getBytes();
        }

        public boolean bounded() {
            return bounded;
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return maxSize;
        }

    }

    /**
     * Applies the same inclusive check as ArtifactSizeLimit, and the map carries a size per key.
     */
    record ArtifactSizeQuota(Map<String, Long> sizes, Optional<StorageSize> maxSize) implements CacheOperations.SizeLimit {
        @Override
        public boolean fitsSizeLimit(long artifactSize) {
            return maxSize.isEmpty() || artifactSize <= maxSize.get().getBytes();
        }

        public Map<String, Long> sizes() {
            return sizes;
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return maxSize;
        }

    }

    record KeyedArtifact(String cacheKey, String manifestJson) {
    }

}
