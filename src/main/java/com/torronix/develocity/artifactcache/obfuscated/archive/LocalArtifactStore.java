/*
 * A cache backend over a directory on the local filesystem, for use without an Edge node. Images
 * (manifests) are text files in <cache-dir>/manifests, named by their image key; entries are the
 * compressed tar archives ArchiveTransfer writes, stored as <cache-dir>/entries/<cache-key>. A
 * lookup matches image names by the same "<key>-" prefix the remote lookup sends and picks the
 * newest match by modification time. Caching is always allowed and trusted, no trust
 * classification is reported, and files are written to a temporary name first and then moved into
 * place, so readers never see a half-written file.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.concurrent.CompletableFutures;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.events.OperationId;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.options.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;
import com.torronix.develocity.artifactcache.obfuscated.version.EdgeVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

/** An implementation of CacheOperations that reads and writes a local cache directory. */
class LocalArtifactStore implements CacheOperations {

    private static final String MANIFESTS_DIR = "manifests";
    private static final String ENTRIES_DIR = "entries";

    private final Path manifests;
    private final Path entries;
    private final ConsoleLogger consoleLogger;

    LocalArtifactStore(Path cacheDirectory, ConsoleLogger consoleLogger) {
        this.manifests = cacheDirectory.resolve(MANIFESTS_DIR);
        this.entries = cacheDirectory.resolve(ENTRIES_DIR);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public Optional<EdgeLocation> getEdgeLocation() {
        // No Edge is involved; callers report the store as "local cache".
        return Optional.empty();
    }

    @Override
    public Optional<EdgeVersion> getEdgeVersion() {
        // There is no Edge version to know.
        return Optional.empty();
    }

    @Override
    public CompletableFuture<CacheDecision> getDecision() {
        // Whoever can read the directory may use both caches; there is no handshake.
        return CompletableFuture.completedFuture(new CacheDecision(true, true, Optional.empty()));
    }

    @Override
    public CompletableFuture<ArtifactSizeQuota> checkExistence(List<String> cacheKeys) {
        // Only the keys whose archive exists are in the map, with the archive's size on disk; the
        // directory sets no maximum entry size.
        return supply(() -> {
            Map<String, Long> sizes = new HashMap<>();
            for (String key : cacheKeys) {
                Path entry = entries.resolve(key);
                if (Files.isRegularFile(entry)) {
                    sizes.put(key, Files.size(entry));
                }
            }
            return new ArtifactSizeQuota(sizes, Optional.empty());
        });
    }

    @Override
    public CompletableFuture<Boolean> putValue(String cacheKey, String value, StoreOptions.Observer storeObserver) {
        // The value is the image text; it is stored as UTF-8 under the image name.
        return supply(() -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            Path temp = tempFile(manifests);
            Files.write(temp, bytes);
            moveIntoPlace(temp, manifests.resolve(cacheKey));
            storeObserver.onStored(bytes.length, Optional.empty());
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> uploadFile(ElementType elementType, String cacheKey, Path archive, long entrySize, StoreOptions.Observer storeObserver, Optional<ArtifactOptions> options, long operationId) {
        // The archive is copied as it is; an existing entry of the same key is replaced.
        return supply(() -> {
            Path temp = tempFile(entries);
            Files.copy(archive, temp, StandardCopyOption.REPLACE_EXISTING);
            moveIntoPlace(temp, entries.resolve(cacheKey));
            storeObserver.onStored(entrySize, Optional.empty());
            return true;
        });
    }

    @Override
    public CompletableFuture<Optional<KeyedArtifact>> lookupArtifact(List<String> cacheKeys, LookupOptions.Observer restoreObserver) {
        // Keys are tried in order, and the first key that any image name starts with (followed by
        // "-") decides; among its images the newest wins. The artifact carries the image text.
        return supply(() -> {
            for (String key : cacheKeys) {
                Optional<Path> newest = newestManifest(key + "-");
                if (newest.isPresent()) {
                    byte[] bytes = Files.readAllBytes(newest.get());
                    restoreObserver.onRestored(bytes.length, Optional.empty());
                    return Optional.of(new KeyedArtifact(newest.get().getFileName().toString(), new String(bytes, StandardCharsets.UTF_8)));
                }
            }
            restoreObserver.onNotFound();
            return Optional.<KeyedArtifact>empty();
        });
    }

    private Optional<Path> newestManifest(String prefix) throws IOException {
        if (!Files.isDirectory(manifests)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(manifests)) {
            return files
                .filter(Files::isRegularFile)
                .filter(file -> file.getFileName().toString().startsWith(prefix))
                .max(Comparator.comparing(file -> UncheckedIo.get(() -> Files.getLastModifiedTime(file))));
        }
    }

    @Override
    public CompletableFuture<Boolean> downloadFile(ElementType elementType, String cacheKey, Path targetDir, LookupOptions.Observer restoreObserver, String relativePath, Executor executor) {
        // Extraction runs on the given executor, as for the remote client; a missing entry
        // completes with false.
        return CompletableFuture.supplyAsync(() -> {
            Path entry = entries.resolve(cacheKey);
            if (!Files.isRegularFile(entry)) {
                restoreObserver.onNotFound();
                return false;
            }
            var countingIn = new ArchiveTransfer.ByteCountingInputStream(UncheckedIo.get(() -> Files.newInputStream(entry)));
            try (countingIn) {
                ArchiveTransfer.extractArchive(countingIn, targetDir, relativePath, OperationId.OperationIdCounter.next(), consoleLogger::error);
            } catch (IOException e) {
                throw UncheckedIo.unchecked(e);
            }
            restoreObserver.onRestored(countingIn.getCount(), Optional.empty());
            return true;
        }, executor);
    }

    /** Path of an archive in the store directory. */
    @Override
    public Path resolveEntry(Path workDir, String archiveName) {
        return workDirectory(workDir, "store").resolve(archiveName);
    }

    /** Path of a file in the restore directory. */
    @Override
    public Path resolveLocal(Path workDir, String fileName) {
        return workDirectory(workDir, "restore").resolve(fileName);
    }

    /** Path of the image file in the restore directory. */
    @Override
    public Path resolveImageFile(Path workDir) {
        return workDirectory(workDir, "restore").resolve("artifact-cache-image.bin");
    }

    /**
     * The same work directories as the remote client uses, created on each call.
     */
    private static Path workDirectory(Path workDir, String directoryName) {
        Path directory = workDir.resolve(".develocity/artifact-cache").resolve(directoryName);
        UncheckedIo.run(() -> Files.createDirectories(directory));
        return directory;
    }

    /**
     * A temporary file in the target's own directory, so the final move stays on one file store.
     */
    private static Path tempFile(Path directory) throws IOException {
        Files.createDirectories(directory);
        return Files.createTempFile(directory, ".tmp-", "");
    }

    private static void moveIntoPlace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Only left over when the move failed.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Runs the work on the calling thread and turns its failure into a failed future, so callers
     * handle local and remote failures alike.
     */
    private static <T> CompletableFuture<T> supply(UncheckedIo.IoSupplier<T> work) {
        try {
            return CompletableFuture.completedFuture(work.get());
        } catch (IOException e) {
            return CompletableFutures.failedFuture(UncheckedIo.unchecked(e));
        } catch (RuntimeException e) {
            return CompletableFutures.failedFuture(e);
        }
    }

    @Override
    public void close() {
        // Nothing is held open between operations.
    }

}
