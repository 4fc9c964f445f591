/*
 * The cache service both factories build, over a local directory store or a remote client. A
 * restore looks the image keys up, parses the matched image (manifest) and downloads every entry
 * of the enabled caches that is absent from its restore target: each entry is extracted into a
 * staging directory under the target and then merged into it. Groups due for a refresh are not
 * restored, and Docker image blobs are restored into the image store when there is one. An upload
 * archives each content walk, stores the archives the cache does not have yet and then stores an
 * image listing them under "<key>-<hash>", carrying inception data over from the previous image of
 * the key. Sessions count entries, bytes and durations per element type and per entry type, by
 * status.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.UserFacingException;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheRequestOptions;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.CompletableFutures;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.ExecutorFactory;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalk;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.EntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.ToolContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClassification;
import com.torronix.develocity.artifactcache.obfuscated.docker.ArtifactMetadata;
import com.torronix.develocity.artifactcache.obfuscated.docker.BlobLayout;
import com.torronix.develocity.artifactcache.obfuscated.docker.FileEntry;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.events.ContentTypeRefreshEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.OperationId;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreTuningEvent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.manifest.ManifestParser;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenSnapshotRestorePostProcessor;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.options.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerificationException;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Holds no per-request state of its own: each restore or upload builds a fresh session object,
 * fills it while it runs and hands it back, so the four final fields are the only things calls
 * share. Backend calls return futures that are waited on at once with
 * CompletableFutures.getUnchecked, whose failures arrive as CompletionException, as the catch in
 * resolveArtifact shows.
 */
class DefaultArtifactCacheService implements ArtifactCacheService {

    /**
     * Only its environment is read here, to build the restore tuning for each restore.
     */
    private final CacheRequestOptions cacheRequestOptions;
    /**
     * The backend behind every lookup, download, existence query and store. close() closes it,
     * after which the service has nothing left to talk to.
     */
    private final CacheOperations cacheOperations;
    private final ConsoleLogger consoleLogger;
    /**
     * Supplies the wall-clock instant written into new images as their creation and inception
     * times; durations are measured with System.nanoTime instead.
     */
    private final Clock clock;

    DefaultArtifactCacheService(CacheRequestOptions cacheRequestOptions, CacheOperations cacheOperations, ConsoleLogger consoleLogger, Clock clock) {
        this.cacheRequestOptions = cacheRequestOptions;
        this.cacheOperations = cacheOperations;
        this.consoleLogger = consoleLogger;
        this.clock = clock;
    }

    @Override
    public Optional<EdgeLocation> getEdgeLocation() {
        return cacheOperations.getEdgeLocation();
    }

    /**
     * Checks in: each cache stays enabled only if the command line and the backend both allow it.
     * Docker images belong to the setup cache, so Docker follows it; the build-logic registry
     * keeps the requested setting. A refusal keeps its own failure, a token that cannot be verified
     * or any other failure to check in becomes the user-facing one, and so does a decision that
     * allows neither cache.
     */
    @Override
    public ArtifactCacheConfig resolveArtifact(ArtifactCacheConfig config) {
        // Waits for the check-in result; its failure arrives wrapped in a CompletionException, and
        // the switch below turns the cause into the exception the caller sees.
        CacheOperations.CacheDecision decision;
        try {
            decision = CompletableFutures.getUnchecked(cacheOperations.getDecision());
        } catch (CompletionException e) {
            // Cases are tried in order, and the final Throwable case catches every cause the first
            // two do not.
            throw switch (e.getCause()) {
                case TerminalArtifactCacheException refused -> refused;
                case TokenVerificationException refused -> UserFacingException.verificationFailed(refused.getMessage(), refused);
                case Throwable failure -> UserFacingException.edgeSignInFailed(getEdgeLocation(), failure);
            };
        }
        // The handshake result only goes to the debug log; it does not change the decision.
        decision.classification().ifPresent(handshake ->
            consoleLogger.debug("Check-in handshake status: %s (%s)", handshake.status(), handshake.reason()));
        // A rejected decision ends the check-in before any config is built, whatever the requested
        // flags were.
        if (decision.isRejected()) {
            throw UserFacingException.entitlementsMissing();
        }
        // Worked case: requested artifact=true, setup=true, registry=false, and the decision
        // allows but does not trust. The result is artifact=true, setup=false, Docker=false (it
        // repeats the setup flag), registry=false.
        boolean artifactCache = config.isArtifactCacheEnabled() && decision.allowed();
        boolean setupCache = config.isSetupCacheEnabled() && decision.trusted();
        return new ArtifactCacheConfig(artifactCache, setupCache, setupCache, config.isBuildLogicRegistryEnabled());
    }

    @Override
    public Optional<CacheHit> lookup(List<String> cacheKeys, LookupOptions lookupOptions) {
        // The lookup options' observer gets the backend's reports. The image name is mapped back
        // to the requested key, and a manifest that cannot be parsed throws from here to the
        // caller.
        return CompletableFutures.getUnchecked(cacheOperations.lookupArtifact(cacheKeys, lookupOptions.observer()))
            .map(found -> new CacheHit(requestedKey(cacheKeys, found.cacheKey()), parser().parseString(found.manifestJson())));
    }

    /**
     * The backend names the image it matched, "<key>-<hash>"; callers want the requested key.
     */
    private static String requestedKey(List<String> cacheKeys, String imageName) {
        // First matching key in list order wins. With keys ["linux-main", "linux"] and image
        // "linux-main-3f2a" the result is "linux-main"; were "linux" listed first it would match
        // too, since "linux-" is also a prefix. An image name matching no key is returned as it
        // is.
        return cacheKeys.stream()
            .filter(key -> imageName.equals(key) || imageName.startsWith(key + "-"))
            .findFirst()
            .orElse(imageName);
    }

    /**
     * A new parser is made for each call, bound to this service's logger.
     */
    private ManifestParser parser() {
        // With the logger, dropped image parts are warned about.
        return new ManifestParser(consoleLogger);
    }

    /**
     * The stored size of the group's entries, as the backend reports it.
     */
    @Override
    public long currentSize(EntryMetadata.ElementGroup group) {
        // Keys are made distinct so an entry listed twice is not summed twice. Only the sizes the
        // backend reports are summed, so keys it does not know add nothing.
        var keys = group.entries().stream().map(EntryMetadata.CacheEntry::key).distinct().toList();
        return CompletableFutures.getUnchecked(cacheOperations.checkExistence(keys)).sizes().values().stream()
            .mapToLong(Long::longValue)
            .sum();
    }

    @Override
    public RestoreSession startDownload(List<String> cacheKeys, RestoreTargets targets, DownloadOptions downloadOptions, ArtifactCacheConfig config) {
        // Timing starts before the lookup, so the session duration covers lookup, downloads and
        // extraction.
        long start = System.nanoTime();
        var session = new Restore();
        // A RuntimeException never leaves this method: the caller always gets a session back and
        // must read getFailureMessage to learn that the restore ended early.
        try {
            lookupImage(cacheKeys, session)
                .ifPresent(hit -> restoreEntries(hit.entryMetadata(), targets, downloadOptions, config, session));
        } catch (RuntimeException e) {
            // Failures of single entries are counted by restoreEntry; what reaches here ends the
            // whole restore, such as a failed lookup or an unreadable image.
            session.failureMessage = ErrorMessages.describe(e);
            consoleLogger.debug("Restore failed: %s", e);
        } finally {
            // Set in finally, so even a failed restore reports how long it ran.
            session.duration = Duration.ofNanos(System.nanoTime() - start);
        }
        return session;
    }

    /**
     * Counts the image as one image entry, restored, not found or failed.
     */
    private Optional<CacheHit> lookupImage(List<String> cacheKeys, Restore session) {
        // The image's duration is taken from here, so it includes the manifest parse below.
        long start = System.nanoTime();
        var observer = new RestoreObserver(consoleLogger);
        try {
            var found = CompletableFutures.getUnchecked(cacheOperations.lookupArtifact(cacheKeys, observer));
            // With no image found, the observer tells the two cases apart: any onFailure or
            // onQuietFailure report makes it FAILED, otherwise it is NOT_FOUND.
            if (found.isEmpty()) {
                session.record(ElementType.Image.image(), observer.failed ? RestoreSession.RestoreStatus.FAILED : RestoreSession.RestoreStatus.NOT_FOUND, 0, System.nanoTime() - start);
                return Optional.empty();
            }
            // The manifest is parsed before RESTORED is recorded. An unreadable image therefore
            // falls into the catch below, is counted FAILED and is rethrown, so startDownload
            // stores its message.
            var hit = new CacheHit(requestedKey(cacheKeys, found.get().cacheKey()), parser().parseString(found.get().manifestJson()));
            consoleLogger.info("Restoring from cache image %s", found.get().cacheKey());
            // The bytes are the size the backend reported through onRestored; 0 if it never called
            // it.
            session.record(ElementType.Image.image(), RestoreSession.RestoreStatus.RESTORED, observer.bytes, System.nanoTime() - start);
            session.classify(EntryType.IMAGE_ENTRY, observer.trustClassification);
            // The requested key is kept, not the "<key>-<hash>" image name logged just above.
            session.matchedKey = hit.cacheKey();
            return Optional.of(hit);
        } catch (RuntimeException e) {
            session.record(ElementType.Image.image(), RestoreSession.RestoreStatus.FAILED, 0, System.nanoTime() - start);
            throw e;
        }
    }

    /**
     * Downloads run on a pool sized by the restore tuning, extractions on virtual threads, and
     * every download is waited for before returning.
     */
    private void restoreEntries(EntryMetadata manifest, RestoreTargets targets, DownloadOptions downloadOptions, ArtifactCacheConfig config, Restore session) {
        // Concurrency and large-entry limits come from the request's environment variables.
        var restoreConfig = RestoreConfig.fromEnv(cacheRequestOptions.environment);
        // All entries share one pool of minConcurrency threads, so large entries may take all of
        // it when no small entry waits.
        RestoreTuningEvent tuningEvent = new RestoreTuningEvent();
        // The tuning values are gathered only when the event will actually be recorded.
        if (tuningEvent.shouldCommit()) {
            tuningEvent.minDefaultConcurrency = restoreConfig.minConcurrency();
            tuningEvent.largeEntryBytes = restoreConfig.largeEntryBytes();
            tuningEvent.largeEntrySharePercent = restoreConfig.largeEntrySharePercent();
            tuningEvent.minBytesPerSecond = restoreConfig.minBytesPerSecond();
            tuningEvent.restoreConcurrency = restoreConfig.minConcurrency();
            tuningEvent.largeEntryShare = restoreConfig.concurrencyFor(restoreConfig.minConcurrency());
            tuningEvent.largeEntryMax = restoreConfig.minConcurrency();
            tuningEvent.commit();
        }
        // Downloads share a fixed pool of minConcurrency threads, named with a running number.
        ExecutorService downloads = ExecutorFactory.newThreadPool(restoreConfig.minConcurrency(), "artifact-cache-restore-%d");
        // Each extraction task gets its own virtual thread. This executor is handed to
        // downloadFile, so extraction does not hold one of the download threads.
        ExecutorService extractions = Executors.newVirtualThreadPerTaskExecutor();
        // One EntryRestore per restore, so all submissions land in one pending list for the waits
        // below.
        var restore = new EntryRestore(downloadOptions, config, session, downloads, extractions);
        try {
            // Groups of a root kind with no restore target are dropped without being counted, not
            // even as skipped.
            manifest.cacheEntries().forEach((rootKind, groups) -> targets.findTarget(rootKind).ifPresentOrElse(
                target -> groups.forEach((type, group) -> restore.restoreGroup(target, type, group)),
                () -> consoleLogger.debug("No restore target of type %s, its entries are not restored", rootKind.getDirName())));
            // A dynamic root is restored only into the target at the same path.
            manifest.dynamicContentRoots().forEach((rootType, roots) -> targets.findTarget(rootType).ifPresent(target -> roots.stream()
                .filter(root -> root.root().equals(PathNames.toContentPath(target.getContentRoot().getPath())))
                .forEach(root -> root.cacheEntries().forEach((type, group) -> restore.restoreGroup(target, type, group)))));
            // Docker blobs are restored only when the targets include an image store; otherwise
            // the session's image lists stay empty.
            targets.findTarget(ContentRootType.ContentRootKind.DOCKER_IMAGE_STORE).ifPresent(target -> {
                var images = manifest.dockerImages().orElse(List.of());
                var builderImages = manifest.dockerBuilderImages();
                restore.restoreBlobs(target, images, builderImages);
                // Waiting here, before completeImages, means every blob download, and every entry
                // submitted earlier, has finished before blob files are checked on disk.
                restore.awaitAll();
                // All images go on to the loader, which skips those with missing blobs itself.
                session.dockerImages = images;
                // Only builder images are filtered down to complete ones; the plain image list is
                // passed on whole.
                session.builderImages = completeImages(target, builderImages);
            });
            // Waits for the entries when there is no image store. After the wait above it only
            // finds finished futures.
            restore.awaitAll();
        } finally {
            // On the normal path all downloads are done by now; if a wait ended by throwing,
            // shutdownNow interrupts downloads still running. The extraction executor is only shut
            // down, so extractions already submitted are let finish.
            downloads.shutdownNow();
            extractions.shutdown();
        }
    }

    /**
     * The images whose blobs are all in the image store.
     */
    private List<FileEntry> completeImages(RestoreTarget target, List<FileEntry> images) {
        // Blob paths are resolved against the image store's root, the same layout restoreBlobs
        // downloaded into.
        Path layoutDir = target.getContentRoot().getPath();
        List<FileEntry> complete = new ArrayList<>();
        for (FileEntry image : images) {
            // An image whose digests include one missing blob, such as a layer whose download
            // failed, is warned about and left out. An image with no digests at all passes, since
            // allMatch on an empty stream is true.
            if (image.allDigests().stream().allMatch(digest -> Files.isRegularFile(BlobLayout.blobPath(layoutDir, digest)))) {
                complete.add(image);
            } else {
                consoleLogger.warn("Docker image '%s' was not restored fully", image.reference());
            }
        }
        return complete;
    }

    /**
     * The work of one restore: it decides per group and entry what to download and submits the
     * downloads.
     */
    private final class EntryRestore {

        private final DownloadOptions downloadOptions;
        private final ArtifactCacheConfig config;
        private final Restore session;
        private final ExecutorService downloads;
        private final ExecutorService extractions;
        /**
         * Adds come from the thread walking the manifest; the synchronized list lets awaitAll see
         * by index every future appended so far.
         */
        private final List<Future<?>> pending = Collections.synchronizedList(new ArrayList<>());

        EntryRestore(DownloadOptions downloadOptions, ArtifactCacheConfig config, Restore session, ExecutorService downloads, ExecutorService extractions) {
            this.downloadOptions = downloadOptions;
            this.config = config;
            this.session = session;
            this.downloads = downloads;
            this.extractions = extractions;
        }

        /**
         * Entries already present in the target, and all entries of a group due for a refresh,
         * count as skipped; groups of a disabled cache are not counted at all.
         */
        void restoreGroup(RestoreTarget target, ElementType.ElementTypeSpec type, EntryMetadata.ElementGroup group) {
            // Returning here skips the group before any counting, so disabled or unrestorable
            // groups leave no trace in the session.
            if (!type.isRestorable() || !isEnabled(type.entryType())) {
                return;
            }
            // The refresh check comes before the per-entry presence check, so a group due for
            // refresh downloads nothing, not even its missing entries.
            Optional<String> refreshReason = refreshReason(type, group);
            if (refreshReason.isPresent()) {
                consoleLogger.info("Refreshing %s instead of restoring it: %s", type.getName(), refreshReason.get());
                // One SKIPPED per entry, with zero bytes and zero duration.
                group.entries().forEach(entry -> session.record(type, RestoreSession.RestoreStatus.SKIPPED, 0, 0));
                return;
            }
            for (EntryMetadata.CacheEntry entry : group.entries()) {
                // Entries already present are never overwritten; only absent ones are downloaded.
                if (target.isAbsent(entry.path())) {
                    // Entries are counted, unlike Docker blobs, which pass false.
                    pending.add(downloads.submit(() -> restoreEntry(target, type, entry.key(), entry.path(), true)));
                } else {
                    session.record(type, RestoreSession.RestoreStatus.SKIPPED, 0, 0);
                }
            }
        }

        private boolean isEnabled(EntryType entryType) {
            // The switch covers every entry type; image entries are always allowed.
            return switch (entryType) {
                case ARTIFACT_CACHE_ENTRY -> config.isArtifactCacheEnabled();
                case SETUP_CACHE_ENTRY -> config.isSetupCacheEnabled();
                case IMAGE_ENTRY -> true;
            };
        }

        /**
         * The current size of a group is asked for only when a size check is configured; it is
         * the stored size of the group's entries.
         */
        private Optional<String> refreshReason(ElementType.ElementTypeSpec type, EntryMetadata.ElementGroup group) {
            // Order of precedence: an explicit refresh request wins and needs no backend call; a
            // configured size check costs one existence query for this group; otherwise only the
            // stored stats decide.
            var stats = group.metadata();
            // Stays -1 in the event when no size check ran, marking the current size as not asked
            // for.
            long currentSize = -1;
            Optional<String> reason;
            if (downloadOptions.isRefreshRequested()) {
                reason = Optional.of("Cache explicitly requested to be refreshed");
            } else if (downloadOptions.checksSize()) {
                currentSize = currentSize(group);
                reason = downloadOptions.describe(stats, currentSize);
            } else {
                reason = downloadOptions.describe(stats);
            }
            if (reason.isPresent()) {
                var event = new ContentTypeRefreshEvent();
                // The event is filled only when it will be recorded, and only when a refresh was
                // chosen.
                if (event.shouldCommit()) {
                    event.contentName = type.getName();
                    event.inceptionDate = stats.inceptionDate().toEpochMilli();
                    event.inceptionSize = stats.size();
                    event.currentSize = currentSize;
                    event.generation = stats.generation();
                    event.reason = reason.get();
                    event.commit();
                }
            }
            return reason;
        }

        /**
         * Blobs shared by several images are downloaded once; each blob entry holds the blob at
         * its path in the image layout.
         */
        void restoreBlobs(RestoreTarget target, List<FileEntry> images, List<FileEntry> builderImages) {
            Path layoutDir = target.getContentRoot().getPath();
            // A LinkedHashSet keeps first-seen order, plain images before builder images, and
            // drops digests shared between images.
            Set<String> digests = new LinkedHashSet<>();
            images.forEach(image -> digests.addAll(image.allDigests()));
            builderImages.forEach(image -> digests.addAll(image.allDigests()));
            for (String digest : digests) {
                // The blob path is made relative to the layout directory and written as an entry
                // name, the form isAbsent and mergeInto take.
                String blobPath = PathNames.toEntryName(layoutDir.relativize(BlobLayout.blobPath(layoutDir, digest)));
                if (target.isAbsent(blobPath)) {
                    // Blobs are restored with the image element type and counted=false.
                    pending.add(downloads.submit(() -> restoreEntry(target, ElementType.Image.image(), blobKey(digest), blobPath, false)));
                }
            }
        }

        /**
         * Extracts into a fresh staging directory under the target, so the merge is a move on the
         * same file store; the staging directory is removed afterwards. Docker blobs are not
         * counted as entries, only their bytes are.
         */
        private void restoreEntry(RestoreTarget target, ElementType type, String key, String path, boolean counted) {
            long start = System.nanoTime();
            var observer = new RestoreObserver(consoleLogger);
            // The staging path depends on the content root and the key, so downloads of different
            // keys do not share a directory.
            Path staging = cacheOperations.resolveLocal(target.getContentRoot().getPath(), key);
            RestoreSession.RestoreStatus status;
            try {
                // Clears anything left at the staging path by an earlier run with the same key, so
                // extraction starts from an empty directory.
                FileUtils.deleteQuietly(staging.toFile());
                // Blocks until the backend has downloaded and extracted the entry; false means it
                // was not there or could not be fetched.
                boolean found = CompletableFutures.getUnchecked(cacheOperations.downloadFile(type, key, staging, observer, path, extractions));
                if (found) {
                    // The post-processing below runs only after the merge, on the merged path
                    // inside the target.
                    target.mergeInto(staging, path);
                    if (type == ToolContentType.SONAR_HOME) {
                        // Archives in a restored Sonar element are unpacked into the marker directories beside them.
                        new SonarArchiveExtractor().handle(target.getContentRoot().getPath().resolve(path));
                    }
                    if (type == ToolContentType.MAVEN_REPOSITORY) {
                        // Timestamped files in a restored Maven snapshot directory get their -SNAPSHOT named copies.
                        new MavenSnapshotRestorePostProcessor().handle(target.getContentRoot().getPath().resolve(path));
                    }
                    if (counted) {
                        // Only counted entries are listed, with their absolute path under the
                        // content root.
                        session.entries.add(new RestoredEntry(type, target.getContentRoot(), target.getContentRoot().getPath().resolve(path)));
                    }
                    status = RestoreSession.RestoreStatus.RESTORED;
                } else {
                    // As in lookupImage: any failure report from the backend makes it FAILED,
                    // otherwise NOT_FOUND.
                    status = observer.failed ? RestoreSession.RestoreStatus.FAILED : RestoreSession.RestoreStatus.NOT_FOUND;
                }
            } catch (RuntimeException e) {
                consoleLogger.warn("Failed to restore %s (key: %s): %s", path, key, ErrorMessages.describe(e));
                status = RestoreSession.RestoreStatus.FAILED;
            } finally {
                // Staging is removed whether the entry was merged, missing or failed.
                FileUtils.deleteQuietly(staging.toFile());
            }
            // Bytes count only for restored entries; a failed download adds 0 even if the backend
            // reported a size.
            long bytes = status == RestoreSession.RestoreStatus.RESTORED ? observer.bytes : 0;
            // Blobs add bytes to the total only: no count, no duration, no trust classification.
            if (!counted) {
                session.addBytes(bytes);
                return;
            }
            if (status == RestoreSession.RestoreStatus.RESTORED) {
                // Trust is classified only for restored entries, matching what statsFor later
                // reports.
                session.classify(type.entryType(), observer.trustClassification);
            }
            session.record(type, status, bytes, System.nanoTime() - start);
        }

        /**
         * Downloads submitted while waiting are waited for as well.
         */
        void awaitAll() {
            // getUnchecked throws on the first failed future, which ends the loop and leaves later
            // futures unwaited.
            for (int i = 0; i < pending.size(); i++) {
                CompletableFutures.getUnchecked(pending.get(i));
            }
        }
    }

    /**
     * Cache key of a Docker blob: its digest with the colon replaced, e.g. "sha256-abc".
     */
    private static String blobKey(String digest) {
        // Every colon is replaced; a digest without one is used unchanged.
        return digest.replace(':', '-');
    }

    @Override
    public UploadSession startUpload(String cacheKey, ArtifactSpec cachedArtifact) {
        long start = System.nanoTime();
        var session = new Upload();
        try {
            // Read first, since its inception data is needed when the new image is built.
            Optional<EntryMetadata> previous = previousImage(cacheKey);
            Map<ContentWalk, String> keys = new LinkedHashMap<>();
            // Walks keep their order; each uses its own cache key if it has one, otherwise a
            // digest computed by ContentDigests. Two walks may end up with the same key.
            cachedArtifact.contentWalks().forEach(walk -> keys.put(walk, walk.getCacheKey().orElseGet(() -> ContentDigests.computeDigest(walk))));
            // Duplicate keys are removed before the single existence query; quota.sizes then holds
            // only keys the cache already has, with their stored sizes.
            var quota = CompletableFutures.getUnchecked(cacheOperations.checkExistence(List.copyOf(new LinkedHashSet<>(keys.values()))));

            var image = new ImageBuilder(previous, clock.instant());
            keys.forEach((walk, key) -> {
                // A key the cache has is not uploaded again; its stored size goes into the image
                // instead.
                long size = quota.sizes().containsKey(key)
                    ? existing(walk, quota.sizes().get(key), session)
                    : upload(walk, key, quota, session);
                // Only entries the cache now holds go into the image: a walk whose upload was
                // blocked or failed returns -1 and is left out. Walks of non-spec element types
                // are uploaded but never listed.
                if (size >= 0 && walk.getElementType() instanceof ElementType.ElementTypeSpec type) {
                    image.add(walk.getContentRoot(), type, new EntryMetadata.CacheEntry(key, PathNames.toEntryName(walk.getRelativePath())), size);
                }
            });
            // The image is stored even when some entries failed; it then lists only the ones that
            // made it.
            storeImage(cacheKey, image.toJson(), session);
        } catch (RuntimeException e) {
            // Ends the upload without an image; counts of entries stored before the failure stay
            // in the session.
            consoleLogger.warn("Failed to store cache image %s: %s", cacheKey, ErrorMessages.describe(e));
        } finally {
            session.duration = Duration.ofNanos(System.nanoTime() - start);
        }
        return session;
    }

    /**
     * A lookup failure is not fatal to an upload; the image then starts a new inception.
     */
    private Optional<EntryMetadata> previousImage(String cacheKey) {
        try {
            // Looks up by the same key, so the prefix match of requestedKey finds the newest
            // "<key>-<hash>" image the backend returns.
            return lookup(List.of(cacheKey), new LookupOptions(consoleLogger)).map(CacheHit::entryMetadata);
        } catch (RuntimeException e) {
            consoleLogger.debug("Could not read the previous cache image %s: %s", cacheKey, ErrorMessages.describe(e));
            return Optional.empty();
        }
    }

    /**
     * Nothing is transferred for an entry the cache has, so it adds no bytes; its stored size
     * still goes into the image.
     */
    private long existing(ContentWalk walk, long size, Upload session) {
        // Counted EXISTING with zero bytes and zero duration.
        session.record(walk.getElementType(), UploadSession.UploadStatus.EXISTING, 0, 0);
        return size;
    }

    /**
     * Returns the archive size once stored, or -1 when the entry was not stored.
     */
    private long upload(ContentWalk walk, String key, CacheOperations.ArtifactSizeQuota quota, Upload session) {
        long start = System.nanoTime();
        // One id ties the archive write and the upload together, since both calls are given it.
        long operationId = OperationId.OperationIdCounter.next();
        var type = walk.getElementType();
        var observer = new StoreObserver(consoleLogger);
        Path root = walk.getContentRoot().getPath();
        // The archive path comes from the content root and the key.
        Path archive = cacheOperations.resolveEntry(root, key);
        UploadSession.UploadStatus status;
        long size = -1;
        try {
            // checkInterrupted serves as the cancellation signal, so interrupting the thread stops
            // the write between entries.
            ArchiveTransfer.writeArchive(root, walk, archive, operationId, DefaultArtifactCacheService::checkInterrupted);
            long archiveSize = Files.size(archive);
            // Worked case: a 5 MB archive with a 4 MB maximum is warned about, counted FAILED and
            // never sent, so the method returns -1.
            if (!quota.fitsSizeLimit(archiveSize)) {
                consoleLogger.warn("Not storing %s (key: %s): %s is larger than the maximum entry size %s", walk.getRelativePath(), key,
                    StorageSize.ofBytes(archiveSize), quota.maxSize().map(String::valueOf).orElse("none"));
                status = UploadSession.UploadStatus.FAILED;
            } else if (CompletableFutures.getUnchecked(cacheOperations.uploadFile(type, key, archive, archiveSize, observer, walk.identity(), operationId))) {
                status = UploadSession.UploadStatus.STORED;
                size = archiveSize;
            } else {
                // A block rule or missing identity, reported through the observer, makes it
                // BLOCKED; any other false reply is FAILED.
                status = observer.blocked ? UploadSession.UploadStatus.BLOCKED : UploadSession.UploadStatus.FAILED;
            }
        } catch (IOException | RuntimeException e) {
            consoleLogger.warn("Failed to store %s (key: %s): %s", walk.getRelativePath(), key, ErrorMessages.describe(e));
            status = UploadSession.UploadStatus.FAILED;
        } finally {
            // The local archive is deleted in every case, stored or not.
            FileUtils.deleteQuietly(archive.toFile());
        }
        if (status == UploadSession.UploadStatus.STORED) {
            session.classify(type.entryType(), observer.trustClassification);
        }
        // Failures record 0 bytes, since size is -1 unless stored.
        session.record(type, status, Math.max(size, 0), System.nanoTime() - start);
        return size;
    }

    private static void checkInterrupted() throws IOException {
        // isInterrupted leaves the flag set, so the interrupt stays visible after the archive
        // write is abandoned.
        if (Thread.currentThread().isInterrupted()) {
            // An IOException, so the catch in upload turns the interruption into a FAILED entry.
            throw new InterruptedIOException("Interrupted while writing an archive");
        }
    }

    /**
     * The image is named by its key and hash, so the lookup by key prefix finds it.
     */
    private void storeImage(String cacheKey, ImageJson image, Upload session) {
        long start = System.nanoTime();
        var observer = new StoreObserver(consoleLogger);
        // A backend failure throws out of getUnchecked before anything is recorded, and ends up in
        // the catch of startUpload.
        boolean stored = CompletableFutures.getUnchecked(cacheOperations.putValue(cacheKey + "-" + image.hash(), image.json(), observer));
        session.record(ElementType.Image.image(), stored ? UploadSession.UploadStatus.STORED : UploadSession.UploadStatus.FAILED,
            stored ? observer.bytes : 0, System.nanoTime() - start);
        // Trust is classified only when the image was stored.
        if (stored) {
            session.classify(EntryType.IMAGE_ENTRY, observer.trustClassification);
        }
    }

    /**
     * The hash is returned with the JSON because it is also part of the stored image's name.
     */
    private record ImageJson(String hash, String json) {
    }

    /**
     * Collects the stored entries of an upload into a version 2 image. A group already in the
     * previous image keeps its inception date and size and counts one generation more; a new
     * group starts at generation 1 with its current size.
     */
    private static final class ImageBuilder {

        /**
         * Empty when there was no previous image or it could not be read; every group then starts
         * fresh.
         */
        private final Optional<EntryMetadata> previous;
        private final Instant now;
        /**
         * Entries under fixed root kinds: root kind, then element type, then group. The EnumMap
         * writes kinds in enum declaration order.
         */
        private final Map<ContentRootType.ContentRootKind, Map<ElementType.ElementTypeSpec, GroupBuilder>> staticRoots = new EnumMap<>(ContentRootType.ContentRootKind.class);
        /**
         * Entries under workspace roots: workspace type, then root path as a content path string,
         * then element type, then group.
         */
        private final Map<ContentRootType.WorkspaceRootType, Map<String, Map<ElementType.ElementTypeSpec, GroupBuilder>>> dynamicRoots = new EnumMap<>(ContentRootType.WorkspaceRootType.class);

        ImageBuilder(Optional<EntryMetadata> previous, Instant now) {
            this.previous = previous;
            this.now = now;
        }

        void add(ContentRoot root, ElementType.ElementTypeSpec type, EntryMetadata.CacheEntry entry, long size) {
            // The root's type picks the map: a fixed kind goes to staticRoots, a workspace type to
            // dynamicRoots under the root's own path.
            Map<ElementType.ElementTypeSpec, GroupBuilder> groups = switch (root.getType()) {
                case ContentRootType.ContentRootKind kind -> staticRoots.computeIfAbsent(kind, k -> new LinkedHashMap<>());
                case ContentRootType.WorkspaceRootType workspace -> dynamicRoots
                    .computeIfAbsent(workspace, w -> new LinkedHashMap<>())
                    .computeIfAbsent(PathNames.toContentPath(root.getPath()), r -> new LinkedHashMap<>());
            };
            var group = groups.computeIfAbsent(type, t -> new GroupBuilder());
            // Walks of the same type under the same root accumulate: sizes 100 and 300 give one
            // group of two entries and size 400.
            group.entries.add(entry);
            group.size += size;
        }

        /**
         * Element types are written by their type names, which is how the parser reads them back.
         * The hash is that of the image without it.
         */
        ImageJson toJson() {
            // Worked case: a previous image at generation 4 gives 5, keeping its inception date;
            // with no previous image it is generation 1, begun now.
            int generation = previous.map(image -> image.metadata().generation() + 1).orElse(1);
            Instant inceptionDate = previous.map(image -> image.metadata().inceptionDate()).orElse(now);
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("version", 2);
            image.put("metadata", new EntryMetadata.Metadata(inceptionDate, now, generation, Optional.empty()));
            Map<String, Object> cacheEntries = new LinkedHashMap<>();
            staticRoots.forEach((kind, groups) -> cacheEntries.put(kind.name(),
                groupsJson(groups, previous.map(p -> p.cacheEntries().get(kind)).orElse(null))));
            image.put("cacheEntries", cacheEntries);
            Map<String, Object> dynamicContentRoots = new LinkedHashMap<>();
            dynamicRoots.forEach((workspace, roots) -> {
                List<Object> rootsJson = new ArrayList<>();
                roots.forEach((root, groups) -> rootsJson.add(Map.of(
                    "root", root,
                    "cacheEntries", groupsJson(groups, previousDynamic(workspace, root)))));
                dynamicContentRoots.put(workspace.name(), rootsJson);
            });
            image.put("dynamicContentRoots", dynamicContentRoots);
            // Images built here always list no Docker images and no builder images.
            image.put("dockerImages", List.of());
            image.put("dockerBuilderImages", List.of());
            // The hash is a SHA-256 of the JSON before the "hash" key is added, encoded with
            // KeyEncoder. It is then added last and the JSON serialized again, so checking it
            // means removing "hash" and serializing with the same key order.
            String hash = KeyEncoder.encode(DigestUtils.sha256(JsonMapper.toJson(image).getBytes(StandardCharsets.UTF_8)));
            image.put("hash", hash);
            return new ImageJson(hash, JsonMapper.toJson(image));
        }

        private TreeMap<ElementType.ElementTypeSpec, EntryMetadata.ElementGroup> previousDynamic(ContentRootType.WorkspaceRootType workspace, String root) {
            // The first previous root with the same path string wins; null when none matches, so
            // its groups start as new.
            return previous.map(p -> p.dynamicContentRoots().getOrDefault(workspace, List.of())).orElse(List.of()).stream()
                .filter(dynamicRoot -> dynamicRoot.root().equals(root))
                .map(EntryMetadata.DynamicRoot::cacheEntries)
                .findFirst()
                .orElse(null);
        }

        private Map<String, EntryMetadata.ElementGroup> groupsJson(
            Map<ElementType.ElementTypeSpec, GroupBuilder> groups,
            TreeMap<ElementType.ElementTypeSpec, EntryMetadata.ElementGroup> previousGroups
        ) {
            // A TreeMap keyed by type name sorts the groups, so the JSON, and with it the hash,
            // does not depend on the order in which walks were added.
            Map<String, EntryMetadata.ElementGroup> json = new TreeMap<>();
            groups.forEach((type, group) -> {
                // Looks up the same element type in the previous groups of the same root.
                var previousStats = Optional.ofNullable(previousGroups).map(p -> p.get(type)).map(EntryMetadata.ElementGroup::metadata);
                // Worked case: a previous group with inception T0, size 10 MB and generation 2,
                // now holding 3 entries of 14 MB, gives (T0, 10 MB, 3 entries, generation 3). A
                // group new to this image gives (now, 14 MB, 3, 1), even when the image itself is
                // at a later generation.
                var stats = previousStats
                    .map(p -> new EntryMetadata.Stats(p.inceptionDate(), p.size(), group.entries.size(), p.generation() + 1))
                    .orElseGet(() -> new EntryMetadata.Stats(now, group.size, group.entries.size(), 1));
                json.put(type.typeName(), new EntryMetadata.ElementGroup(stats, group.entries));
            });
            return json;
        }

        private static final class GroupBuilder {
            private final List<EntryMetadata.CacheEntry> entries = new ArrayList<>();
            /**
             * The sum of the sizes passed to add for this group; it is used only when the group
             * starts a new inception.
             */
            private long size;
        }
    }

    @Override
    public ArtifactMetadata readMetadata(Path path) {
        return JsonMapper.readFile(path, ArtifactMetadata.class);
    }

    @Override
    public Optional<Instant> getLastModified(Path path) {
        // A missing path gives empty instead of an exception; other I/O failures while reading the
        // time go through UncheckedIo.
        if (!Files.exists(path)) {
            return Optional.empty();
        }
        return Optional.of(UncheckedIo.get(() -> Files.getLastModifiedTime(path)).toInstant());
    }

    /**
     * Stores the blobs of the given images from the image layout in targetDir, each as its own
     * entry, skipping blobs the cache already has. Failures are only warned about.
     */
    @Override
    public void storeFiles(Path targetDir, List<FileEntry> images) {
        Map<String, String> keys = new LinkedHashMap<>();
        // Keyed by digest, so blobs shared by several images are stored once.
        images.forEach(image -> image.allDigests().forEach(digest -> keys.put(digest, blobKey(digest))));
        // With no blobs, the backend is not asked at all.
        if (keys.isEmpty()) {
            return;
        }
        try {
            var quota = CompletableFutures.getUnchecked(cacheOperations.checkExistence(List.copyOf(keys.values())));
            // A separate session, used only for the debug line below and not returned.
            var session = new Upload();
            var layout = ContentRoot.forDockerImageStore(targetDir);
            keys.forEach((digest, key) -> {
                Path blob = BlobLayout.blobPath(targetDir, digest);
                // Blobs the cache already has, and blobs not present as regular files in the
                // layout, are skipped without a warning.
                if (!quota.sizes().containsKey(key) && Files.isRegularFile(blob)) {
                    // The blob is wrapped as a content walk over the image store, so upload
                    // archives and stores it like any other entry.
                    upload(new ContentWalk(layout, ElementType.Image.image(), targetDir.relativize(blob)), key, quota, session);
                }
            });
            // The count is read back by entry type, since record files each blob under the entry
            // type of the image element type as well.
            consoleLogger.debug("Stored %s Docker blobs (%s)", session.countByKey(EntryType.IMAGE_ENTRY, UploadSession.UploadStatus.STORED),
                StorageSize.ofBytes(session.getBytes()));
        } catch (RuntimeException e) {
            consoleLogger.warn("Failed to store Docker images: %s", ErrorMessages.describe(e));
        }
    }

    @Override
    public void close() {
        // Closes the backend; the service cannot be used afterwards.
        cacheOperations.close();
    }

    /**
     * Keeps what the backend reports about one restore request; failures are also logged.
     */
    private static final class RestoreObserver implements LookupOptions.Observer {

        private final ConsoleLogger consoleLogger;
        /**
         * Volatile, so values written in backend callbacks are seen by the thread that reads them
         * after waiting on the future.
         */
        private volatile long bytes;
        private volatile Optional<TrustClassification> trustClassification = Optional.empty();
        private volatile boolean failed;

        RestoreObserver(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
        }

        @Override
        public void onRestored(long size, Optional<TrustClassification> trustClassification) {
            // Overwritten, not added: if the backend reports twice, the last size wins.
            this.bytes = size;
            this.trustClassification = trustClassification;
        }

        /**
         * Leaves failed unset, so a miss counts as NOT_FOUND rather than FAILED.
         */
        @Override
        public void onNotFound() {
        }

        @Override
        public void onFailure(String message) {
            // Both failure callbacks mark the request failed; they differ only in the log level
            // used.
            failed = true;
            consoleLogger.warn(message);
        }

        @Override
        public void onQuietFailure(String message) {
            failed = true;
            consoleLogger.debug(message);
        }
    }

    /**
     * Keeps what the backend reports about one store request; rejections and failures are also
     * logged.
     */
    private static final class StoreObserver implements StoreOptions.Observer {

        private final ConsoleLogger consoleLogger;
        private volatile long bytes;
        private volatile Optional<TrustClassification> trustClassification = Optional.empty();
        /**
         * Set by a block rule or a missing identity; upload reads it to choose BLOCKED over
         * FAILED.
         */
        private volatile boolean blocked;

        StoreObserver(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
        }

        @Override
        public void onStored(long size, Optional<TrustClassification> trustClassification) {
            this.bytes = size;
            this.trustClassification = trustClassification;
        }

        @Override
        public void onBlocked(String ruleIds) {
            blocked = true;
            consoleLogger.warn("Not stored: rejected by Artifact Cache block rule %s", ruleIds);
        }

        @Override
        public void onMissingIdentity() {
            blocked = true;
            consoleLogger.warn("Not stored: the content has no identity");
        }

        @Override
        public void onFailure(String message) {
            // Only logged: without the blocked flag, a failed store counts as FAILED.
            consoleLogger.warn(message);
        }

        @Override
        public void onDenied(String message) {
            // A denial is only logged at debug level and sets no flag.
            consoleLogger.debug(message);
        }
    }

    /**
     * Counts, bytes and durations keyed by element type or entry type and by status, filled from
     * several download threads at once.
     */
    private abstract static class Session<S extends Enum<S>> implements TransferStats {

        /**
         * The group is either an element type or an entry type; record equality lets equal pairs
         * share one adder.
         */
        private record Key(Object group, Enum<?> status) {
        }

        private final Map<Key, LongAdder> counts = new ConcurrentHashMap<>();
        private final Map<Key, LongAdder> bytesByKey = new ConcurrentHashMap<>();
        /**
         * Durations are keyed by group alone, summed over all statuses.
         */
        private final Map<Object, LongAdder> nanos = new ConcurrentHashMap<>();
        /**
         * Trusted and classified counts per entry type, the two numbers statsFor reports.
         */
        private final Map<EntryType, LongAdder> trusted = new ConcurrentHashMap<>();
        private final Map<EntryType, LongAdder> classified = new ConcurrentHashMap<>();
        private final Set<ElementType> artifactIds = ConcurrentHashMap.newKeySet();
        private final AtomicLong totalBytes = new AtomicLong();
        private final AtomicLong files = new AtomicLong();
        /**
         * Set once by startDownload or startUpload when the operation ends.
         */
        volatile Duration duration = Duration.ZERO;

        /**
         * Images are counted by entry type only, not listed among the artifact ids.
         */
        void record(ElementType type, S status, long bytes, long durationNanos) {
            // Each record counts twice, under the element type and under its entry type. Worked
            // case: a RESTORED entry of 2048 bytes taking 5 ms adds 1 and 2048 under both keys,
            // and 5 ms to both durations.
            for (Object group : List.of(type, type.entryType())) {
                add(counts, new Key(group, status), 1);
                add(bytesByKey, new Key(group, status), bytes);
                nanos.computeIfAbsent(group, g -> new LongAdder()).add(durationNanos);
            }
            // Only spec types become artifact ids, and only records carrying bytes count as files,
            // so skipped or existing entries never add to getFiles.
            if (type instanceof ElementType.ElementTypeSpec) {
                artifactIds.add(type);
                if (bytes > 0) {
                    files.incrementAndGet();
                }
            }
            // The total includes image and blob bytes, not only entries.
            addBytes(bytes);
        }

        /**
         * Called directly for Docker blobs, which add bytes without being counted.
         */
        void addBytes(long bytes) {
            totalBytes.addAndGet(bytes);
        }

        void classify(EntryType entryType, Optional<TrustClassification> trustClassification) {
            // An empty classification counts in neither number; a present one always counts as
            // classified, and as trusted only when it is TRUSTED.
            trustClassification.ifPresent(classification -> {
                classified.computeIfAbsent(entryType, t -> new LongAdder()).increment();
                if (classification == TrustClassification.TRUSTED) {
                    trusted.computeIfAbsent(entryType, t -> new LongAdder()).increment();
                }
            });
        }

        private static void add(Map<Key, LongAdder> map, Key key, long value) {
            map.computeIfAbsent(key, k -> new LongAdder()).add(value);
        }

        long count(Object group, S status) {
            return sum(counts.get(new Key(group, status)));
        }

        long bytes(Object group, S status) {
            return sum(bytesByKey.get(new Key(group, status)));
        }

        Duration duration(Object group) {
            return Duration.ofNanos(sum(nanos.get(group)));
        }

        private static long sum(LongAdder adder) {
            // Keys never recorded read as 0 instead of failing.
            return adder == null ? 0 : adder.sum();
        }

        public Set<ElementType> getArtifactIds() {
            // A copy, so later records do not change a set already handed out.
            return Set.copyOf(artifactIds);
        }

        @Override
        public long getBytes() {
            return totalBytes.get();
        }

        @Override
        public long getFiles() {
            return files.get();
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public TrustCounts statsFor(EntryType entryType) {
            // Trusted first, then all classified entries of that type.
            return new TrustCounts(sum(trusted.get(entryType)), sum(classified.get(entryType)));
        }
    }

    private static final class Restore extends Session<RestoreSession.RestoreStatus> implements RestoreSession {

        /**
         * Filled from the download threads, hence the synchronized list.
         */
        private final List<RestoredEntry> entries = Collections.synchronizedList(new ArrayList<>());
        private volatile String failureMessage;
        private volatile String matchedKey;
        /**
         * Stay empty unless a Docker image store target was restored.
         */
        private volatile List<FileEntry> dockerImages = List.of();
        private volatile List<FileEntry> builderImages = List.of();

        /**
         * The ByKey methods take an entry type and the ById methods an element type; both read the
         * same shared counters.
         */
        @Override
        public long countByKey(EntryType entryType, RestoreStatus restoreStatus) {
            return count(entryType, restoreStatus);
        }

        @Override
        public long countById(ElementType cacheIndex, RestoreStatus restored) {
            return count(cacheIndex, restored);
        }

        @Override
        public long bytesById(ElementType cacheIndex, RestoreStatus restored) {
            return bytes(cacheIndex, restored);
        }

        @Override
        public long bytesByKey(EntryType entryType, RestoreStatus restored) {
            return bytes(entryType, restored);
        }

        @Override
        public Duration durationByKey(EntryType e) {
            return duration(e);
        }

        @Override
        public Duration durationById(ElementType cacheIndex) {
            return duration(cacheIndex);
        }

        @Override
        public Optional<String> getFailureMessage() {
            return Optional.ofNullable(failureMessage);
        }

        @Override
        public Optional<String> getMatchedKey() {
            return Optional.ofNullable(matchedKey);
        }

        @Override
        public List<FileEntry> getDockerImages() {
            return dockerImages;
        }

        @Override
        public List<FileEntry> getBuilderImages() {
            return builderImages;
        }

        @Override
        public List<RestoredEntry> getEntries() {
            // A copy taken at the time of the call, unaffected by later additions.
            return List.copyOf(entries);
        }
    }

    /**
     * Adds no state of its own; it maps the upload interface onto the shared counters, ByKey by
     * entry type and ById by element type.
     */
    private static final class Upload extends Session<UploadSession.UploadStatus> implements UploadSession {

        @Override
        public Duration durationById(ElementType cacheIndex) {
            return duration(cacheIndex);
        }

        @Override
        public long countById(ElementType contentIndex, UploadStatus success) {
            return count(contentIndex, success);
        }

        @Override
        public long countByKey(EntryType entryType, UploadStatus success) {
            return count(entryType, success);
        }

        @Override
        public long bytesById(ElementType cacheIndex, UploadStatus success) {
            return bytes(cacheIndex, success);
        }

        @Override
        public Duration durationByKey(EntryType e) {
            return duration(e);
        }

        @Override
        public long bytesByKey(EntryType entryType, UploadStatus success) {
            return bytes(entryType, success);
        }
    }

}
