/*
 * Declares the cache service that callers use to look up, download and upload artifacts and to
 * read file metadata, plus two factories that build the same default service over either a local
 * directory store or a remote client. Both factories hand the request options, logger and clock to
 * the service, so only the backend differs. Upload and restore sessions report transfer totals and
 * break counts, bytes and durations down by artifact id or by entry type, filtered by a status.
 * Restore sessions also expose the matched key, a failure message, the Docker images and the
 * complete builder images. TrustCounts rejects inconsistent trust numbers when it is built.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheResource;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheRequestOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.EntryType;
import com.torronix.develocity.artifactcache.obfuscated.docker.ArtifactMetadata;
import com.torronix.develocity.artifactcache.obfuscated.docker.FileEntry;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerifier;
import com.torronix.develocity.artifactcache.obfuscated.util.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ArtifactCacheService extends ArtifactCacheResource {

    /// Creates a local artifact cache backed by a directory on the filesystem.
    ///
    /// @param cacheDirectory The cache directory
    /// @param cacheRequestOptions The options for the request
    /// @param consoleLogger The console logger
    /// @param clock The clock to use for timestamps
    static ArtifactCacheService createLocal(
        Path cacheDirectory,
        CacheRequestOptions cacheRequestOptions,
        ConsoleLogger consoleLogger,
        Clock clock
    ) {
        // The store gets only the directory and logger; the request options and clock go to the
        // service wrapper, which holds the logic shared with the remote factory.
        var artifactStore = new LocalArtifactStore(cacheDirectory, consoleLogger);
        return new DefaultArtifactCacheService(cacheRequestOptions, artifactStore, consoleLogger, clock);
    }

    ///
    /// Creates a remote artifact cache.
    ///
    /// @param edgeLocation The edge location of the remote cache
    /// @param accessToken Used for authenticating against the remote cache
    /// @param cacheRequestOptions The options for the request
    /// @param tokenVerifier The token verifier
    /// @param consoleLogger The console logger
    /// @param clock The clock to use for timestamps
    /// @param allowUntrustedServer {@code true} if untrusted servers should be accepted
    ///
    static ArtifactCacheService createRemote(
        EdgeLocation edgeLocation,
        String accessToken,
        CacheRequestOptions cacheRequestOptions,
        TokenVerifier tokenVerifier,
        ConsoleLogger consoleLogger,
        Clock clock,
        boolean allowUntrustedServer
    ) {
        // The HTTP mode comes from an accessor, while the Edge response timeout and connection limit
        // are read as fields of the options. The token verifier and the untrusted-server flag are passed only
        // to the client.
        var remoteClient = new RemoteCacheClient(
            edgeLocation,
            accessToken,
            cacheRequestOptions.httpMode(),
            cacheRequestOptions.edgeResponseTimeout,
            cacheRequestOptions.maxEdgeConnections,
            tokenVerifier,
            consoleLogger,
            allowUntrustedServer
        );
        // The same service type as in the local factory wraps the remote client, so callers see no
        // difference in the returned interface.
        return new DefaultArtifactCacheService(cacheRequestOptions, remoteClient, consoleLogger, clock);
    }

    /// Gets the edge location addressing the underlying cache, if any.
    Optional<EdgeLocation> getEdgeLocation();

    /// Resolves the given cache configuration.
    ///
    /// @param config The cache configuration to resolve
    /// @return The resolved configuration
    ArtifactCacheConfig resolveArtifact(ArtifactCacheConfig config);

    ///
    /// Starts an upload to the cache.
    ///
    /// @param cacheKey the cache key to upload
    /// @param cachedArtifact the artifact to upload
    /// @return The upload session
    ///
    UploadSession startUpload(String cacheKey, ArtifactSpec cachedArtifact);

    /// Starts a download from the cache.
    ///
    /// @param cacheKeys the cache keys to try to download
    /// @return The restore session
    ///
    RestoreSession startDownload(List<String> cacheKeys, RestoreTargets targets, DownloadOptions downloadOptions, ArtifactCacheConfig config);

    /// Checks if the cache has any artifact matching one of the given keys.
    ///
    /// @param cacheKeys the cache keys to check
    /// @return The cache hit, or empty if all missed
    Optional<CacheHit> lookup(List<String> cacheKeys, LookupOptions lookupOptions);

    /// Gets the size the entries of a group have in the cache now.
    ///
    /// @param group the group to size
    /// @return The stored size of the group's entries
    long currentSize(EntryMetadata.ElementGroup group);

    ///
    /// Reads artifact metadata.
    ///
    /// @param path the path to the artifact to read metadata from
    ArtifactMetadata readMetadata(Path path);

    ///
    /// Returns the timestamp of the last modification to the given path, if any.
    ///
    /// @param path the path to check
    ///
    Optional<Instant> getLastModified(Path path);

    ///
    /// Stores the given files.
    ///
    /// @param targetDir the target directory
    /// @param cachedEntries the cached entries to store
    ///
    void storeFiles(Path targetDir, List<FileEntry> images);

    /**
     * Pairs the key from the requested list that matched with that entry's metadata; lookup
     * returns no hit at all when every key misses.
     */
    record CacheHit(String cacheKey, EntryMetadata entryMetadata) {
    }

    /**
     * Upload statistics can be queried by artifact id or by entry type, with counts and bytes
     * filtered by one upload status.
     */
    interface UploadSession extends TransferStats {

        Duration durationById(ElementType cacheIndex);

        long countById(ElementType contentIndex, UploadSession.UploadStatus success);

        long countByKey(EntryType entryType, UploadSession.UploadStatus success);

        long bytesById(ElementType cacheIndex, UploadSession.UploadStatus success);

        Duration durationByKey(EntryType e);

        long bytesByKey(EntryType entryType, UploadSession.UploadStatus success);

        Set<ElementType> getArtifactIds();

        /**
         * These values serve as the status filter for the count and byte queries above.
         */
        enum UploadStatus {
            STARTED,
            STORED,
            EXISTING,
            FAILED,
            BLOCKED
        }

    }

    /**
     * Adds the outcome of a restore to the shared totals: the matched key, a failure message and
     * the lists of restored files, skipped files and entries.
     */
    interface RestoreSession extends TransferStats {

        long countByKey(EntryType entryType, RestoreSession.RestoreStatus restoreStatus);

        long countById(ElementType cacheIndex, RestoreSession.RestoreStatus restored);

        long bytesById(ElementType cacheIndex, RestoreSession.RestoreStatus restored);

        long bytesByKey(EntryType entryType, RestoreSession.RestoreStatus restored);

        Duration durationByKey(EntryType e);

        Duration durationById(ElementType cacheIndex);

        Optional<String> getFailureMessage();

        Optional<String> getMatchedKey();

        Set<ElementType> getArtifactIds();

        List<FileEntry> getDockerImages();

        List<FileEntry> getBuilderImages();

        List<RestoredEntry> getEntries();

        enum RestoreStatus {
            STARTED,
            RESTORED,
            NOT_FOUND,
            SKIPPED,
            FAILED
        }

    }

    /**
     * Ties each restored path to its artifact id and the content root it belongs to.
     */
    record RestoredEntry(ElementType artifactId, ContentRoot contentRoot, Path path) {
    }

    /**
     * Totals shared by both session kinds; statsFor returns the trust counts for one entry type.
     */
    interface TransferStats {

        long getBytes();

        long getFiles();

        Duration getDuration();

        TrustCounts statsFor(EntryType entryType);

    }

    ///
    /// How many entries of a content type were classified and how many of those were trusted.
    ///
    /// @param trusted The number of entries considered trusted
    /// @param classified The number of entries that were classified
    ///
    record TrustCounts(long trusted, long classified) {
        /**
         * Zero for both counts passes both constructor checks, so it can stand for an entry type
         * with nothing classified.
         */
        public static final TrustCounts EMPTY = new TrustCounts(0, 0);

        /**
         * Both checks run on every construction and the messages are built only on failure. For
         * example (3, 5) is accepted, while (5, 3) fails the subset check and (-1, 0) fails the
         * sign check.
         */
        public TrustCounts {
            Preconditions.checkArgument(trusted >= 0 && classified >= 0, () -> "Classification counts must not be negative, but were trusted=%s, classified=%s".formatted(trusted, classified));
            // trusted must be a subset of the classified ones
            Preconditions.checkArgument(trusted <= classified, () -> "Trusted entries must be a subset of the classified ones, but were trusted=%s, classified=%s".formatted(trusted, classified));
        }

    }

}
