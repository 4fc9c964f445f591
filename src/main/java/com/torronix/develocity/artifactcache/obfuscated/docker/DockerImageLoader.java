/*
 * Loads a list of saved images into the Docker daemon. Entries whose blobs are not all on disk are
 * set aside first. The rest are sorted by size and handed out by index from a shared deque to a
 * small worker pool. Each worker writes a one-image OCI archive, passes it to the daemon with
 * whatever time is left in one shared budget, and deletes it afterwards. Workers stop early once
 * the budget is spent or the daemon stops answering. The per-index statuses are then gathered into
 * a LoadResult that also holds the size of the loaded blobs.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.ExecutorFactory;
import com.torronix.develocity.artifactcache.obfuscated.events.DockerImageRestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ImageLoadMetrics;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.text.Plurals;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Loads saved Docker images into the daemon from the blobs of an OCI layout, each image through its own
 * single-image archive, using a bounded pool of workers that share one load budget.
 */
public final class DockerImageLoader {

    /**
     * Client that performs the actual load of each archive; it is called from several worker
     * threads at once when parallelism is above one.
     */
    private final DockerClient docker;
    private final ConsoleLogger consoleLogger;
    /**
     * Called once per load call, so every call starts with a fresh budget that its workers then
     * share.
     */
    private final Supplier<LoadBudget> loadBudget;
    /**
     * Upper bound on concurrent loads, never below one; the real worker count is also capped by
     * the number of loadable images.
     */
    private final int parallelism;

    /**
     * Loads one at a time.
     */
    public DockerImageLoader(DockerClient docker, ConsoleLogger consoleLogger) {
        // Uses a budget of 300 seconds per load call.
        this(docker, consoleLogger, () -> LoadBudget.of(Duration.ofSeconds(300)));
    }

    public DockerImageLoader(DockerClient docker, ConsoleLogger consoleLogger, Supplier<LoadBudget> loadBudget) {
        this(docker, consoleLogger, loadBudget, 1);
    }

    public DockerImageLoader(DockerClient docker, ConsoleLogger consoleLogger, Supplier<LoadBudget> loadBudget, int parallelism) {
        this.docker = docker;
        this.consoleLogger = consoleLogger;
        this.loadBudget = loadBudget;
        // A zero or negative value is clamped to one so the pool always has at least one worker.
        this.parallelism = Math.max(1, parallelism);
    }

    /**
     * The outcome of a load.
     *
     * @param loaded        the entries that were loaded
     * @param skipped       the references of the entries that were not loaded
     * @param sizeBytes     the size of the distinct blobs among the loaded images, or null if it could not be
     *                      determined
     */
    public record LoadResult(List<FileEntry> loaded, List<String> skipped, @Nullable Long sizeBytes) {

        /**
         * Shared result for an empty input; its size is 0 rather than null because there was
         * nothing to measure.
         */
        public static final LoadResult EMPTY = new LoadResult(List.of(), List.of(), 0L);

        /**
         * Copies both lists into unmodifiable ones, so later changes to the caller's lists do not
         * show through.
         */
        public LoadResult(List<FileEntry> loaded, List<String> skipped, @Nullable Long sizeBytes) {
            this.loaded = List.copyOf(loaded);
            this.skipped = List.copyOf(skipped);
            this.sizeBytes = sizeBytes;
        }

        public List<String> loadedReferences() {
            return loaded.stream().map(FileEntry::reference).toList();
        }

        @Nullable
        public Long sizeBytes() {
            return sizeBytes;
        }
    }

    /**
     * Loads each entry into the daemon under its original reference, from the blobs on disk.
     * <p/>
     * An entry whose blobs are not all on disk is skipped, so the others are still loaded.
     *
     * @param entries  the references to load, with the digests of their blobs
     */
    public LoadResult load(RunDirectory runDir, List<FileEntry> entries) {
        // Returns before an event is recorded, so empty calls leave no restore event behind.
        if (entries.isEmpty()) {
            return LoadResult.EMPTY;
        }
        DockerImageRestoreEvent event = new DockerImageRestoreEvent();
        event.begin();
        LoadResult result = loadRows(runDir, entries);
        event.images = entries.size();
        event.loaded = result.loaded().size();
        event.dropped = result.skipped().size();
        event.parallelism = parallelism;
        event.commit();
        return result;
    }

    /**
     * Works in three stages: it filters out entries with missing blobs, runs the parallel loads
     * and always cleans up the archives, and then sorts each status into loaded or skipped and
     * logs the images it did not load.
     */
    private LoadResult loadRows(RunDirectory runDir, List<FileEntry> entries) {
        Path layoutDir = runDir.getLayoutDir();
        List<FileEntry> loadable = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (FileEntry entry : entries) {
            Set<String> digests = entry.allDigests();
            // An entry is loadable only if every digest it names, manifest and config included,
            // resolves to a regular file under the layout; for example, 2 missing out of 5 gives
            // the message "2 of its 5 blobs are missing".
            List<String> missing = digests.stream()
                .filter(digest -> !Files.isRegularFile(BlobLayout.blobPath(layoutDir, digest)))
                .toList();
            if (missing.isEmpty()) {
                loadable.add(entry);
            } else {
                skipped.add(entry.reference());
                consoleLogger.print(
                    "Docker: not loading '%s', %d of its %d blobs are missing",
                    entry.reference(), missing.size(), digests.size()
                );
            }
        }
        // With nothing to load, no pool is started and the size is 0; the skipped references still
        // go back to the caller.
        if (loadable.isEmpty()) {
            return new LoadResult(List.of(), skipped, 0L);
        }

        // The budget is fetched only after the missing-blob check, and the entries are then
        // ordered by ascending size so the indices below run from smallest to largest.
        LoadBudget budget = loadBudget.get();
        // Smallest first.
        List<FileEntry> ordered = sortBySize(layoutDir, loadable);
        // Raised by any worker the first time the daemon does not answer; the other workers check
        // it before each image.
        AtomicBoolean daemonGone = new AtomicBoolean();
        // For example, parallelism 4 with 2 loadable images starts only 2 threads.
        int workers = Math.min(parallelism, ordered.size());
        ExecutorService pool = ExecutorFactory.newThreadPool(workers, "docker-load-%d");
        // Holds every index exactly once; each worker removes indices without blocking, so no
        // index is loaded twice.
        BlockingDeque<Integer> pending = new LinkedBlockingDeque<>(ordered.size());
        IntStream.range(0, ordered.size()).forEach(pending::add);
        // Each slot is written only by the worker that took that index. It is read only after
        // every future has completed, and Future.get makes those writes visible to this thread.
        LoadStatus[] statuses = new LoadStatus[ordered.size()];
        try {
            List<Future<?>> workerResults = new ArrayList<>();
            for (int worker = 0; worker < workers; worker++) {
                // With several workers, the first one takes images from the largest end.
                boolean largestFirst = workers > 1 && worker == 0;
                workerResults.add(pool.submit(() -> {
                    Integer index = takeSlot(pending, largestFirst);
                    while (index != null) {
                        statuses[index] = loadImage(
                            layoutDir, runDir.getRestoreArchive(index), ordered.get(index), budget, daemonGone
                        );
                        index = takeSlot(pending, largestFirst);
                    }
                }));
            }
            // Waits for every worker in turn; a worker that threw makes awaitLoad throw, which
            // skips the tally below but still runs the cleanup.
            for (Future<?> workerResult : workerResults) {
                awaitLoad(workerResult);
            }
        } finally {
            // Interrupts any load still running (only possible when an exception or interrupt cut
            // the wait short), then waits for the threads before the archives are deleted.
            pool.shutdownNow();
            shutdownPool(pool);
            // Deletes every restore archive by index, including any that a worker did not remove,
            // such as one written when an exception ended the wait early.
            for (int index = 0; index < ordered.size(); index++) {
                deleteArchive(runDir.getRestoreArchive(index));
            }
        }

        List<FileEntry> loaded = new ArrayList<>();
        List<String> notLoaded = new ArrayList<>();
        for (int index = 0; index < ordered.size(); index++) {
            FileEntry entry = ordered.get(index);
            // Every slot is set by now, because each worker runs until the deque is empty and all
            // of them finished normally.
            switch (statuses[index]) {
                case LOADED -> loaded.add(entry);
                case NOT_LOADED -> {
                    skipped.add(entry.reference());
                    notLoaded.add(entry.reference());
                }
                // Failed images were already warned about one by one, so they go only to skipped
                // and not into the summary message.
                case FAILED -> skipped.add(entry.reference());
            }
        }
        if (!notLoaded.isEmpty()) {
            String images = Plurals.select(notLoaded.size(), "image", "images");
            // The message is picked by the daemon flag alone: any NOT_LOADED status without that
            // flag is reported as a spent budget.
            if (daemonGone.get()) {
                consoleLogger.print(
                    "Docker: the daemon stopped answering, not loading %d %s this run: %s",
                    notLoaded.size(), images, String.join(", ", notLoaded)
                );
            } else {
                consoleLogger.print(
                    "Docker: load budget of %ds spent, not loading %d %s this run: %s",
                    budget.seconds(), notLoaded.size(), images, String.join(", ", notLoaded)
                );
            }
        }
        return new LoadResult(loaded, skipped, totalSize(layoutDir, loaded));
    }

    /**
     * Outcome of one image; NOT_LOADED means it was never handed to the daemon or the daemon did
     * not answer, and FAILED means the daemon rejected it or an unexpected error occurred.
     */
    private enum LoadStatus {
        LOADED,
        NOT_LOADED,
        FAILED
    }

    /**
     * Returns null once the deque is empty, which ends the worker's loop; the deque is filled
     * before the workers start, so null cannot mean "not yet".
     */
    private static @Nullable Integer takeSlot(BlockingDeque<Integer> pending, boolean largestFirst) {
        return largestFirst ? pending.pollLast() : pending.pollFirst();
    }

    /**
     * Loads a single image with the time left in {@code budget}. A daemon that stopped answering raises
     * {@code daemonGone}, after which no further image is loaded.
     *
     * @param budget     the load budget shared between the workers
     * @param daemonGone raised the first time the daemon does not answer
     * @return whether the image was loaded, was not loaded (the budget had run out or the daemon was gone), or
     *         failed to load
     */
    private LoadStatus loadImage(
        Path layoutDir,
        Path archive,
        FileEntry row,
        LoadBudget budget,
        AtomicBoolean daemonGone
    ) {
        // Checked before the archive is written, so no disk or time is spent on an image that
        // cannot be loaded anyway.
        if (budget.remaining() == 0 || daemonGone.get()) {
            return LoadStatus.NOT_LOADED;
        }
        try {
            writeArchiveWithMetrics(layoutDir, archive, row);
            // Checked again after the archive is written, because writing it takes time and
            // another worker may have used up the budget or flagged the daemon meanwhile.
            long timeout = budget.remaining();
            if (timeout == 0 || daemonGone.get()) {
                return LoadStatus.NOT_LOADED;
            }
            docker.load(archive, timeout);
            return LoadStatus.LOADED;
        } catch (DockerClient.DockerLoadException e) {
            // A load the daemon answered but rejected has FAILED, and the client has warned about
            // it; only an unanswered one is NOT_LOADED and stops the other workers.
            if (!e.daemonAnswered()) {
                // The daemon did not answer: stop handing it more work.
                daemonGone.set(true);
                return LoadStatus.NOT_LOADED;
            }
            return LoadStatus.FAILED;
        } catch (RuntimeException e) {
            // Any other runtime error, including one from writing the archive, affects only this
            // image; the worker moves on to the next index.
            consoleLogger.warn("Failed to load Docker image '%s': %s", row.reference(), e.getMessage());
            return LoadStatus.FAILED;
        } finally {
            // Deletes the archive as soon as its load ends, so at most one archive per worker sits
            // on disk at a time.
            deleteArchive(archive);
        }
    }

    /**
     * Turns a worker's checked failure into an IllegalStateException with the worker's own
     * exception as the cause; on interrupt it sets the thread's flag again before throwing.
     */
    private static void awaitLoad(Future<?> workerResult) {
        try {
            workerResult.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for docker load", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("docker load failed unexpectedly", e.getCause());
        }
    }

    /**
     * Waits up to 30 seconds for the interrupted workers to exit; if one is still busy, its
     * archive may be written after the cleanup loop has already run.
     */
    private void shutdownPool(ExecutorService pool) {
        // Clear the interrupt status so the wait below is not cut short, and restore it afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
                consoleLogger.warn("Docker: a docker load did not stop within 30s, its archive may be left behind");
            }
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Counts each distinct digest once across all loaded images, so a base layer shared by three
     * images adds its size once; any unreadable blob turns the whole total into null.
     */
    private @Nullable Long totalSize(Path layoutDir, List<FileEntry> loaded) {
        try {
            return loaded.stream()
                .flatMap(entry -> entry.allDigests().stream())
                .distinct()
                .mapToLong(digest -> blobSize(layoutDir, digest))
                .sum();
        } catch (UncheckedIOException e) {
            // Purely informational: the images have been loaded regardless of whether we could size them.
            consoleLogger.print("Docker: could not read the size of the loaded images: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Sizes use only the blob digests; each row is measured once up front rather than on every
     * comparison. An unreadable blob throws UncheckedIOException out of load before any pool
     * exists.
     */
    private static List<FileEntry> sortBySize(Path layoutDir, List<FileEntry> rows) {
        Map<FileEntry, Long> sizes = new HashMap<>();
        for (FileEntry row : rows) {
            long size = row.blobDigests().stream().mapToLong(digest -> blobSize(layoutDir, digest)).sum();
            sizes.put(row, size);
        }
        // The sort is stable, so entries of equal size keep their input order.
        return rows.stream().sorted(Comparator.comparingLong(sizes::get)).toList();
    }

    private static long blobSize(Path layoutDir, String digest) {
        try {
            return Files.size(BlobLayout.blobPath(layoutDir, digest));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing file is not an error, which lets both the worker and the final cleanup call this
     * on the same path.
     */
    private void deleteArchive(Path archive) {
        try {
            Files.deleteIfExists(archive);
        } catch (IOException e) {
            // A leftover archive in the run directory is not worth failing the task over.
            consoleLogger.warn("Failed to delete the Docker load archive '%s': %s", archive, e.getMessage());
        }
    }

    /**
     * Records one metrics event per archive written, whether or not writing succeeds; the
     * reference is redacted before it goes into the event.
     */
    private static void writeArchiveWithMetrics(Path layoutDir, Path archive, FileEntry row) {
        ImageLoadMetrics metrics = new ImageLoadMetrics();
        metrics.begin();
        metrics.reference = SensitiveDataRedactor.redactString(row.reference());
        try {
            metrics.hasManifest = writeArchive(layoutDir, archive, row);
            // Counts distinct blob digests, so a digest listed twice counts once.
            metrics.blobCount = new LinkedHashSet<>(row.blobDigests()).size();
            metrics.archiveSize = UncheckedIo.get(() -> Files.size(archive));
        } catch (RuntimeException e) {
            metrics.failed = true;
            // Flags the event as failed and rethrows, so loadImage still reports the image as
            // FAILED.
            throw e;
        } finally {
            metrics.commit();
        }
    }

    /**
     * Writes a self-contained OCI layout tar for one image: the layout marker, an index listing
     * only this row, every blob it needs, and a manifest.json when one can be built. It returns
     * whether that manifest was written.
     */
    private static boolean writeArchive(Path layoutDir, Path archive, FileEntry row) {
        return UncheckedIo.get(() -> {
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(archive), StandardCharsets.UTF_8.name())) {
                // Entry names longer than the classic 100-character tar limit are stored in POSIX
                // extended headers instead of causing an error.
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                addTarEntry(tar, "oci-layout", "{\"imageLayoutVersion\":\"1.0.0\"}");
                // The index names only this row, so the daemon sees exactly one image per archive.
                addTarEntry(tar, "index.json", BlobLayout.indexJson(List.of(row)));

                for (String digest : row.allDigests()) {
                    Path blobPath = BlobLayout.blobPath(layoutDir, digest);
                    // The entry name is the blob's path relative to the layout directory, with
                    // backslashes changed to forward slashes so it stays valid on Windows.
                    String name = layoutDir.relativize(blobPath).toString().replace('\\', '/');
                    // Building the entry from the file takes its size and metadata, which the
                    // header needs before the bytes are copied.
                    tar.putArchiveEntry(new TarArchiveEntry(blobPath.toFile(), name));
                    Files.copy(blobPath, tar);
                    tar.closeArchiveEntry();
                }

                Optional<String> manifestJson = BlobLayout.manifestJson(layoutDir, row);
                if (manifestJson.isPresent()) {
                    addTarEntry(tar, "manifest.json", manifestJson.get());
                }
                return manifestJson.isPresent();
            }
        });
    }

    /**
     * Writes an in-memory string as a tar entry. The size must be set before putArchiveEntry
     * because the header is written first and the stream checks that the bytes written match.
     */
    private static void addTarEntry(TarArchiveOutputStream tar, String name, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }
}
