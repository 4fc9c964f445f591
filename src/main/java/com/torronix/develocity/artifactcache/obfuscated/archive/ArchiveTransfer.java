/*
 * Packs a content directory into a compressed tar file and unpacks such archives back onto disk,
 * recording a compression or decompression event with byte and entry counts when the event is
 * enabled. On write, directories and regular files are emitted during one walk and symbolic links
 * are appended after all of them, with timestamps and owners zeroed in every header. On read,
 * small files are buffered and written on virtual threads under a JVM-wide memory and concurrency
 * budget, large files are streamed on the calling thread, and symbolic links are created only
 * after every write has finished. Directory modes are applied last. Static flags shared by all
 * extractions remember whether link creation is unsupported and which warnings were already given.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import com.torronix.develocity.artifactcache.cli.util.EnvParser;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.compression.CompressionStreams;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalk;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleWrapperType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenWrapperType;
import com.torronix.develocity.artifactcache.obfuscated.events.CompressionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.DecompressionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the static symbolic-link flags near the end and the shared budget and
 * executor; all entry points are static.
 */
class ArchiveTransfer {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveTransfer.class);

    /**
     * Passed to CompressionStreams.compress for every archive this class writes.
     */
    private static final int COMPRESSION_LEVEL = 9;

    /**
     * Archives the element's own walk; same as the overload below with a null walk.
     */
    static void writeArchive(
            Path contentRoot,
            ContentWalk contentElement,
            Path contentArchive,
            long operationId,
            CancellationSignal cancellationSignal
    ) throws IOException {
        writeArchive(contentRoot, contentElement, null, contentArchive, operationId, cancellationSignal);
    }

    /**
     * Writes the whole archive to contentArchive, replacing its content if the file already
     * exists; a precomputed walk, when given, is used instead of contentElement.entries().
     */
    static void writeArchive(
            Path contentRoot,
            ContentWalk contentElement,
            @Nullable List<ContentWalk.WalkedPath> walkedPaths,
            Path contentArchive,
            long operationId,
            CancellationSignal cancellationSignal
    ) throws IOException {
        var event = new CompressionEvent();
        event.operationId = operationId;
        // Marked failed up front and cleared only after finish() succeeds, so any exception leaves
        // the committed event flagged as failed.
        event.failed = true;
        event.begin();
        Files.createDirectories(contentArchive.getParent());
        try {
            // Streams are chained file <- compressed counter <- compressor <- uncompressed counter
            // <- tar, and counters are added only when the event will be committed. Both counters
            // report in close(), which try-with-resources runs before the outer finally commits
            // the event, so the counts are set by then.
            try (var fileOut = Files.newOutputStream(contentArchive);
                 var countingFileOut = event.shouldCommit() ? new ByteCountingOutputStream(fileOut, count -> event.compressedBytes = count) : fileOut;
                 var compressedOut = CompressionStreams.compress(countingFileOut, COMPRESSION_LEVEL);
                 var countingUncompressedOut = event.shouldCommit() ? new ByteCountingOutputStream(compressedOut, count -> event.uncompressedBytes = count) : compressedOut;
                 var tarOut = new TarArchiveOutputStream(countingUncompressedOut, StandardCharsets.UTF_8.name())) {
                cancellationSignal.checkCancelled();
                // Entry names longer than the classic tar header field are stored in PAX extended
                // headers instead of failing.
                tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                writeEntries(contentRoot, contentElement, walkedPaths, tarOut, event, cancellationSignal);
                // Writes the end-of-archive records; only after this does the archive count as
                // complete.
                tarOut.finish();
                event.failed = false;
            }
        } finally {
            // The redacted path is only computed when the event is recorded.
            if (event.shouldCommit()) {
                event.relativePath = SensitiveDataRedactor.redactPath(contentElement.getRelativePath());
                event.commit();
            }
        }
    }

    /**
     * Emits directories and regular files in walk order, then, if any symbolic link was seen, a
     * second pass writes all links. Links are never followed, so their targets are only archived
     * if the walk reached them as regular entries.
     */
    private static void writeEntries(
            Path contentRoot,
            ContentWalk contentElement,
            @Nullable List<ContentWalk.WalkedPath> walkedPaths,
            TarArchiveOutputStream tarOut,
            CompressionEvent event,
            CancellationSignal cancellationSignal
    ) throws IOException {
        // Decides once per archive whether real POSIX modes are read or modes are synthesized from
        // the writable flag.
        var supportsPosix = supportsPosixFileView(contentRoot);
        boolean hasSymlinks = false;
        var entries = walkedPaths != null ? walkedPaths : contentElement.entries();
        for (var entry : entries) {
            cancellationSignal.checkCancelled();
            var file = entry.path();
            // Names are relative to contentRoot, so the archive can be extracted under any output
            // directory.
            var relativePath = contentRoot.relativize(file).toString();
            switch (entry.kind()) {
                case DIRECTORY:
                    // The trailing slash marks the entry as a directory in the tar header.
                    tarOut.putArchiveEntry(
                            newEntry(file, relativePath + "/", contentElement.getElementType(), supportsPosix)
                    );
                    tarOut.closeArchiveEntry();
                    break;
                case REGULAR_FILE:
                    tarOut.putArchiveEntry(newEntry(file, relativePath, contentElement.getElementType(), supportsPosix));
                    // Copies the file content straight into the open entry; the size recorded by
                    // newEntry must match what is copied.
                    Files.copy(file, tarOut);
                    tarOut.closeArchiveEntry();
                    event.fileCount++;
                    break;
                case SYMLINK:
                    hasSymlinks = true;
                    break;
            }
        }
        // Symbolic links are written after all other entries
        if (hasSymlinks) {
            writeSymlinkEntries(contentRoot, entries, tarOut, event, cancellationSignal);
        }
    }

    /**
     * Receives the same entry list as writeEntries; SymlinkResolver.collectLinks yields each link
     * with its target, and the link name is made relative to contentRoot like other entries.
     */
    private static void writeSymlinkEntries(
            Path contentRoot,
            List<ContentWalk.WalkedPath> walkedPaths,
            TarArchiveOutputStream tarOut,
            CompressionEvent event,
            CancellationSignal cancellationSignal
    ) throws IOException {
        for (var resolvedLink : SymlinkResolver.collectLinks(walkedPaths)) {
            cancellationSignal.checkCancelled();
            // Symbolic link entries carry no content, only a name and a link name.
            var entry = new TarArchiveEntry(
                    PathNames.toEntryName(contentRoot.relativize(resolvedLink.link())),
                    TarConstants.LF_SYMLINK
            );
            entry.setLinkName(PathNames.toEntryName(resolvedLink.target()));
            // Links get the same zeroed metadata as files so archives of the same tree do not
            // differ by owner or time.
            resetEntryMetadata(entry);
            tarOut.putArchiveEntry(entry);
            tarOut.closeArchiveEntry();
            event.fileCount++;
        }
    }

    /**
     * Builds a header from the file, then overwrites its mode with the POSIX or synthesized mode
     * and zeroes time and owner fields.
     */
    private static TarArchiveEntry newEntry(
            Path absoluteFile,
            String entryName,
            ElementType elementType,
            boolean supportsPosixFileView
    ) {
        // The File-based constructor fills in size and type from the file on disk.
        var entry = new TarArchiveEntry(absoluteFile.toFile(), entryName);
        UncheckedIo.run(
                () -> FileModes.setEntryMode(absoluteFile, entryName, entry, elementType, supportsPosixFileView)
        );
        resetEntryMetadata(entry);
        return entry;
    }

    /**
     * Zeroes modification time and owner ids and names, so two archives of the same content and
     * modes produce identical headers regardless of when or by whom the files were created.
     */
    private static void resetEntryMetadata(TarArchiveEntry entry) {
        entry.setModTime(0L);
        entry.setUserId(0);
        entry.setGroupId(0);
        entry.setUserName("");
        entry.setGroupName("");
    }

    /**
     * Decompresses and extracts an archive stream into outputDir, creating real symbolic links;
     * IOExceptions surface as UncheckedIOException.
     */
    static void extractArchive(
            InputStream input,
            Path outputDir,
            String debugRelativePath,
            long operationId,
            Consumer<String> symlinkFailureReporter
    ) {
        var event = new DecompressionEvent();
        event.operationId = operationId;
        event.failed = true;
        event.begin();
        try {
            // Mirrors the writer's stream chain in reverse: compressed bytes are counted before
            // decompression and uncompressed bytes after it.
            try (var countingCompressedIn = event.shouldCommit() ? new ByteCountingInputStream(input, count -> event.compressedBytes = count) : input;
                 var uncompressedIn = CompressionStreams.decompress(countingCompressedIn);
                 var countingUncompressedIn = event.shouldCommit() ? new ByteCountingInputStream(uncompressedIn, count -> event.uncompressedBytes = count) : uncompressedIn;
                 var tarIn = new TarArchiveInputStream(countingUncompressedIn, StandardCharsets.UTF_8.name())) {
                // Only the entry count is recorded; directories are not counted, see
                // extractEntries.
                event.fileCount = extractEntries(tarIn, outputDir, symlinkFailureReporter).entries();
                event.failed = false;
            }
        } catch (IOException e) {
            // Callers of this entry point get unchecked failures; the event is still committed as
            // failed in the finally block.
            throw new UncheckedIOException(e);
        } finally {
            if (event.shouldCommit()) {
                event.relativePath = SensitiveDataRedactor.redactPath(Path.of(debugRelativePath));
                event.commit();
            }
        }
    }

    /**
     * bytes counts file content read from the archive; entries counts files plus created symbolic
     * links, never directories.
     */
    record ExtractionResult(long bytes, int entries) {}

    /**
     * How to materialize tar symbolic link entries on disk.
     */
    enum SymlinkMode {
        /**
         * Create real filesystem symbolic links.
         */
        AS_LINKS,
        /**
         * Create empty files at the link paths instead.
         */
        AS_EMPTY_FILES,
    }

    /**
     * Writes symbolic link entries as empty files and logs any reporter message as an error.
     */
    static ExtractionResult extractEntries(TarArchiveInputStream tarIn, Path outputDir) throws IOException {
        return extractEntries(tarIn, outputDir, logger::error, SymlinkMode.AS_EMPTY_FILES);
    }

    /**
     * Restores symbolic link entries as real links, sending at most one message per kind of
     * failure to the given reporter.
     */
    static ExtractionResult extractEntries(
            TarArchiveInputStream tarIn,
            Path outputDir,
            Consumer<String> symlinkFailureReporter
    ) throws IOException {
        return extractEntries(tarIn, outputDir, symlinkFailureReporter, SymlinkMode.AS_LINKS);
    }

    /**
     * Extracts entries in archive order: each path is checked to stay inside outputDir, links are
     * deferred, directories and small files are handed to the Extractor, and large files are
     * written synchronously. Afterwards it waits for all writes, creates deferred links, then
     * applies directory modes. An IOException from any step, including an asynchronous write, ends
     * the extraction; the Extractor's close then waits for running tasks.
     */
    private static ExtractionResult extractEntries(
            TarArchiveInputStream tarIn,
            Path outputDir,
            Consumer<String> symlinkFailureReporter,
            SymlinkMode symlinkMode
    ) throws IOException {
        // Normalized like each entry's destination, so that the containment checks compare like with like.
        outputDir = outputDir.normalize();
        Files.createDirectories(outputDir);
        // Checked on the output directory's file store, which may differ from the one the archive
        // was written from.
        var supportsPosix = supportsPosixFileView(outputDir);
        long bytes = 0;
        int entries = 0;
        List<DeferredSymlink> deferredSymlinks = null;
        // Tracks paths already extracted so a duplicated tar entry serializes behind the earlier write on the
        // same file. Hash collisions cause harmless over-serialization, never incorrect overlap.
        var seenPaths = new HashSet<Integer>();
        // All extractions share ExtractionBudget.DEFAULT, so concurrent extractions in one JVM
        // compete for the same buffer memory and task slots.
        try (var extractor = new Extractor(supportsPosix, ExtractionBudget.DEFAULT)) {
            TarArchiveEntry nextEntry;
            while ((nextEntry = tarIn.getNextEntry()) != null) {
                // Normalizing first makes names such as "../x" or "a/../../x" resolve to their
                // real location, so the containment check below rejects them and aborts the whole
                // extraction.
                var dest = outputDir.resolve(nextEntry.getName()).normalize();
                if (!dest.startsWith(outputDir)) {
                    throw new IOException("Tar entry is outside target dir: " + nextEntry.getName());
                }
                // In AS_EMPTY_FILES mode a link entry falls through to the file branch, and its
                // zero size produces an empty file at the link path.
                if (nextEntry.isSymbolicLink() && symlinkMode == SymlinkMode.AS_LINKS) {
                    // Restored after all files exist.
                    if (deferredSymlinks == null) {
                        deferredSymlinks = new ArrayList<>();
                    }
                    deferredSymlinks.add(new DeferredSymlink(nextEntry.getLinkName(), dest));
                } else if (nextEntry.isDirectory()) {
                    // Directories are created asynchronously as well.
                    extractor.addDirectory(dest, nextEntry);
                } else {
                    // A duplicate path waits for the earlier writes to finish.
                    if (!seenPaths.add(dest.hashCode())) {
                        // Drain earlier work to serialize the "same file" writes.
                        extractor.awaitIdle();
                    }
                    // Large files are written on this thread, so the duplicate barrier above also
                    // keeps them from racing an asynchronous write of the same path. The limit
                    // keeps the int cast in writeFile in range.
                    if (nextEntry.getSize() <= Extractor.SMALL_FILE_LIMIT) {
                        // Smaller files are written asynchronously.
                        bytes += extractor.writeFile(dest, tarIn, nextEntry);
                    } else {
                        // Parent directories may still be pending as asynchronous directory tasks,
                        // so they are created here directly.
                        Files.createDirectories(dest.getParent());
                        try (var out = Files.newOutputStream(dest)) {
                            bytes += tarIn.transferTo(out);
                        }
                        // Restored right after writing, on the calling thread, unlike small files
                        // whose mode is set by their task.
                        FileModes.restoreMode(nextEntry, dest, supportsPosix);
                    }
                    entries++;
                }
            }
            // All pending writes must finish before symbolic links are created.
            extractor.awaitIdle();
            if (deferredSymlinks != null) {
                entries += restoreSymlinks(deferredSymlinks, outputDir, symlinkFailureReporter);
            }
            // Directory modes come last, after files and links exist, so a directory restored
            // without write permission does not block writes into it.
            extractor.finishDirectories();
        }
        return new ExtractionResult(bytes, entries);
    }

    /**
     * A tar symbolic link entry, restored once all other entries are extracted.
     */
    private record DeferredSymlink(String targetName, Path linkPath) {}

    /**
     * Budget shared by all extractions in this JVM that run asynchronous work.
     * <ul>
     * <li>{@code bufferBudget} bounds the sum of the sizes of the in-memory buffers of pending file writes.
     *     The matching capacity is released once each buffered write completes.</li>
     * <li>{@code concurrentCalls} bounds the number of tasks running at the same time.</li>
     * </ul>
     *
     * @param bufferBudget in-flight memory of buffered file writes, in bytes
     * @param concurrentCalls number of in-flight operations
     */
    record ExtractionBudget(Semaphore bufferBudget, Semaphore concurrentCalls) {

        /**
         * Overrides the heap-derived buffer size in MiB; the value is still clamped to 1..1024 by
         * create.
         */
        static final String BUFFER_MIB_ENV = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_EXTRACTION_BUFFER_MIB";

        /**
         * Overrides the processor count as the number of tasks that may run at once; this value is
         * not clamped.
         */
        static final String CONCURRENT_CALLS_ENV = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_EXTRACTION_CONCURRENT_CALLS";

        /**
         * Bounds only the heap-derived default; an explicit environment value may go down to 1
         * MiB.
         */
        static final int MIN_BUFFER_MIB = 8;

        /**
         * Upper bound of the heap-derived default only; an explicit value may reach 1024 MiB.
         */
        static final int MAX_BUFFER_MIB = 32;

        /**
         * Built once per JVM on first use of this class, reading the environment and runtime at
         * that moment.
         */
        static final ExtractionBudget DEFAULT = create(
                EnvParser.parsePositiveInt(
                        System.getenv(),
                        BUFFER_MIB_ENV,
                        defaultBufferMib(Runtime.getRuntime().maxMemory())
                ),
                EnvParser.parsePositiveInt(
                        System.getenv(),
                        CONCURRENT_CALLS_ENV,
                        Runtime.getRuntime().availableProcessors()
                )
        );

        /**
         * @param bufferMib amount of in-flight memory available for buffered file writes, in MiB,
         *                      clamped between {@code 1} and {@code 1024}
         * @param concurrentCalls amount of calls allowed in flight simultaneously
         */
        static ExtractionBudget create(int bufferMib, int concurrentCalls) {
            // Clamping to 1024 also keeps the byte count in int range: 1024 MiB is 1073741824
            // permits, below Integer.MAX_VALUE.
            var clampedBufferMib = Math.clamp(bufferMib, 1, 1024);
            // One permit per byte; for example 32 MiB gives 33554432 permits. Even the 1 MiB
            // minimum exceeds the largest charge of SMALL_FILE_LIMIT + ENTRY_OVERHEAD = 266240, so
            // a single small file always fits.
            var bufferCapacity = clampedBufferMib * 1024 * 1024;
            // The buffer semaphore is fair, so a large charge waiting in line is not overtaken
            // indefinitely by smaller ones.
            return new ExtractionBudget(
                    new Semaphore(bufferCapacity, true),
                    new Semaphore(concurrentCalls)
            );
        }

        /**
         * Derived from the heap so the buffered-write budget scales with it, clamped to the min and max.
         */
        static int defaultBufferMib(long maxHeapBytes) {
            // One sixty-fourth of the max heap in MiB: a 1 GiB heap gives 16 MiB, a 4 GiB heap
            // gives 64 clamped to 32, and a 256 MiB heap gives 4 raised to 8.
            return Math.clamp(maxHeapBytes / 64 / 1024 / 1024, MIN_BUFFER_MIB, MAX_BUFFER_MIB);
        }

    }

    /**
     * Writes tar entries' files asynchronously (using {@linkplain Thread#ofVirtual() virtual threads})
     * and restores the directories' modes in bulk.
     * <p>Memory and number of in-flight calls are bounded with a {@linkplain ExtractionBudget budget}
     * shared with other extractions. A call waits for capacity when the memory limit is reached.
     */
    static final class Extractor implements AutoCloseable {

        /**
         * Files up to 256 KiB, inclusive, are buffered in memory and written asynchronously;
         * larger ones are streamed.
         */
        static final int SMALL_FILE_LIMIT = 256 * 1024;

        /**
         * The head-room charged to the budget beside the entry size.
         */
        static final int ENTRY_OVERHEAD = 4 * 1024;

        /**
         * Shared by all Extractor instances; each task gets its own virtual thread, and the
         * concurrentCalls semaphore, not the executor, limits how many run.
         */
        private static final ExecutorService VIRTUAL_THREADS = Executors.newVirtualThreadPerTaskExecutor();

        /**
         * Passed to FileModes.restoreMode by every file and directory task.
         */
        private final boolean supportsPosixFileView;

        /**
         * Shared with other extractions; every permit this instance acquires is released by the
         * task or by the error path that owns it.
         */
        private final ExtractionBudget budget;

        /**
         * Raised by a failing task, rethrown by {@link #submit} and {@link #awaitIdle} to make the failure surface
         * on the calling thread. Only the first failure is kept, further ones are added as suppressed.
         */
        private final AtomicReference<Throwable> failure = new AtomicReference<>();

        /**
         * Touched only by the extracting thread, in addDirectory and finishDirectories, so it
         * needs no locking.
         */
        private final List<DirectoryEntry> pendingDirectories = new ArrayList<>();

        /**
         * Counts tasks in flight, for the {@linkplain #awaitIdle} barrier.
         */
        private final AtomicInteger inFlight = new AtomicInteger();

        /**
         * Guards only the idle condition; inFlight itself is atomic and read without the lock
         * elsewhere.
         */
        private final ReentrantLock stateLock = new ReentrantLock();

        /**
         * Signalled when inFlight drops to zero; awaitIdle and close wait on it.
         */
        private final Condition idle = stateLock.newCondition();

        /**
         * Set by {@link #close}; queued tasks then skip their work. Those already running are still waited for.
         */
        private volatile boolean closing;

        /**
         * @param budget bound shared with other extractions
         */
        Extractor(boolean supportsPosixFileView, ExtractionBudget budget) {
            // The budget is not owned; closing the extractor returns permits but never disposes of
            // the semaphores.
            this.supportsPosixFileView = supportsPosixFileView;
            this.budget = budget;
        }

        /**
         * Creates a directory asynchronously and saves its entry to restore its mode later.
         */
        void addDirectory(Path directory, TarArchiveEntry entry) throws IOException {
            // Recorded on the calling thread before submitting, so finishDirectories sees every
            // directory in archive order.
            pendingDirectories.add(new DirectoryEntry(directory, entry));
            // Directories are charged only the fixed overhead since they buffer no content.
            submit(ENTRY_OVERHEAD, () -> Files.createDirectories(directory));
        }

        /**
         * Reads the entry's content (sequential, as tar is), then writes the file asynchronously.
         *
         * @return the number of bytes read for the entry
         */
        int writeFile(Path outputPath, InputStream tarIn, TarArchiveEntry entry) throws IOException {
            // Safe cast: only called for sizes up to SMALL_FILE_LIMIT.
            var size = (int) entry.getSize();
            // A 100-byte file charges 100 + 4096 = 4196 permits, released when its write task
            // ends.
            var charge = size + ENTRY_OVERHEAD;
            // Blocks here, before reading, so buffered content never exceeds the budget; also
            // rethrows an earlier task failure.
            acquireBudget(charge);
            byte[] bytes;
            try {
                // Must run on the calling thread because the tar stream can only be read in order;
                // may return fewer bytes if the stream ends early.
                bytes = tarIn.readNBytes(size);
            } catch (IOException | RuntimeException e) {
                // No task will run to release this charge, so it is returned here before
                // rethrowing.
                budget.bufferBudget().release(charge);
                throw e;
            }
            // Passes the charge already held; runAsync does not acquire again and releases it when
            // the task ends.
            submit(charge, () -> {
                // Parent directories are created only if the write fails for lack of them.
                try {
                    // Trying the write first avoids a directory check per file in the common case
                    // where the parent already exists.
                    Files.write(outputPath, bytes);
                } catch (NoSuchFileException missing) {
                    // The parent may be missing because its directory entry's task has not run yet
                    // or the archive has no entry for it.
                    Files.createDirectories(outputPath.getParent());
                    Files.write(outputPath, bytes);
                }
                FileModes.restoreMode(entry, outputPath, supportsPosixFileView);
            });
            // Reports the bytes actually read, which may be fewer than the header size.
            return bytes.length;
        }

        /**
         * Applies the modes to directories and waits for all tasks to complete.
         */
        void finishDirectories() throws IOException {
            // Runs after the caller's awaitIdle, so every directory creation has finished before
            // its mode is applied.
            for (var dir : pendingDirectories) {
                submit(ENTRY_OVERHEAD,
                        () -> FileModes.restoreMode(dir.entry(), dir.path(), supportsPosixFileView));
            }
            // Blocks until all mode tasks finish and surfaces any failure among them.
            awaitIdle();
        }

        /**
         * Runs the task. Acquires memory budget capacity and a permit, runs on a
         * {@linkplain Thread#ofVirtual() virtual thread} and makes them available again when done.
         *
         * @param memory the memory in bytes to wait for
         */
        void submit(int memory, Task task) throws IOException {
            // Acquire happens on the caller, so a full budget throttles the reading loop rather
            // than piling up tasks.
            acquireBudget(memory);
            runAsync(memory, task);
        }

        /**
         * Surfaces an earlier failure, then blocks until the memory budget can take the task's in-memory data.
         */
        private void acquireBudget(int memory) throws IOException {
            // Checked before blocking, so an earlier failure stops the extraction without waiting
            // for capacity.
            rethrowFailure();
            try {
                // May block until running tasks release enough permits.
                budget.bufferBudget().acquire(memory);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to an IOException the callers
                // already declare.
                Thread.currentThread().interrupt();
                throw interrupted(e);
            }
        }

        /**
         * Keeps the InterruptedException as cause so the original stack trace is preserved.
         */
        private static InterruptedIOException interrupted(InterruptedException cause) {
            var ioe = new InterruptedIOException("Interrupted while extracting");
            ioe.initCause(cause);
            return ioe;
        }

        /**
         * The memory must already be acquired by the caller; it is released when the task completes.
         */
        private void runAsync(int memory, Task task) {
            // Counted before execution so awaitIdle cannot observe zero while a task is being
            // scheduled.
            inFlight.incrementAndGet();
            try {
                // The task body acquires a concurrentCalls permit on its own virtual thread, so
                // waiting for a slot never blocks the extracting thread.
                VIRTUAL_THREADS.execute(() -> {
                    try {
                        // After a failure or close, queued tasks skip their work but still reach
                        // the finally that releases their memory and decrements inFlight.
                        if (failure.get() == null && !closing) {
                            budget.concurrentCalls().acquire();
                            try {
                                task.run();
                            } finally {
                                budget.concurrentCalls().release();
                            }
                        }
                    } catch (Throwable e) {
                        // Catches everything, including Errors, so that inFlight is always
                        // decremented and no waiter hangs.
                        recordFailure(e);
                    } finally {
                        // Runs whether the task ran, was skipped or failed.
                        releaseBudget(memory);
                    }
                });
            } catch (RuntimeException e) {
                // If scheduling itself fails, the task will never run, so its memory and inFlight
                // count are returned here.
                releaseBudget(memory);
                throw e;
            }
        }

        private void releaseBudget(int memory) {
            // Memory is released before inFlight is decremented, so once awaitIdle returns all
            // permits from this instance are back.
            budget.bufferBudget().release(memory);
            // Only the task that brings the count to zero signals.
            if (inFlight.decrementAndGet() == 0) {
                stateLock.lock();
                try {
                    // Signalling under the lock means a waiter that saw a positive count under the
                    // same lock is already waiting and cannot miss the signal.
                    idle.signalAll();
                } finally {
                    stateLock.unlock();
                }
            }
        }

        private void recordFailure(Throwable e) {
            // The first failure wins; later ones are attached to it.
            if (!failure.compareAndSet(null, e)) {
                var first = Objects.requireNonNull(failure.get());
                // Throwable.addSuppressed rejects the exception itself, so the same object
                // recorded twice is skipped.
                if (first != e) {
                    first.addSuppressed(e);
                }
            }
        }

        /**
         * Blocks until every submitted task completed, then surfaces the first failure.
         * Called at points where the upcoming work depends on all submitted tasks' files being in their final state
         * and/or on their permissions being settled.
         */
        void awaitIdle() throws IOException {
            // The count is checked under the lock so a decrement to zero between the check and the
            // wait still wakes this thread.
            stateLock.lock();
            try {
                while (inFlight.get() > 0) {
                    idle.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw interrupted(e);
            } finally {
                stateLock.unlock();
            }
            // Rethrown only after all tasks have ended, so no write is still running when the
            // caller handles the failure.
            rethrowFailure();
        }

        private void rethrowFailure() throws IOException {
            var current = failure.get();
            // The failure is not cleared, so every later call rethrows the same object.
            if (current instanceof IOException) {
                throw (IOException) current;
            } else if (current instanceof RuntimeException) {
                throw (RuntimeException) current;
            } else if (current instanceof Error) {
                throw (Error) current;
            } else if (current != null) {
                // Any other Throwable type, such as a checked exception other than IOException, is
                // wrapped.
                throw new IOException(current);
            }
        }

        /**
         * {@linkplain #awaitIdle Waits for all tasks} without surfacing their failures.
         */
        @Override
        public void close() {
            // Set before waiting so queued tasks skip their work and the wait ends sooner.
            closing = true;
            stateLock.lock();
            try {
                while (inFlight.get() > 0) {
                    // Waits even if interrupted, so no task can still write into the output
                    // directory after close returns; failures are not rethrown so they do not mask
                    // the exception that led to closing.
                    idle.awaitUninterruptibly();
                }
            } finally {
                stateLock.unlock();
            }
        }

        /**
         * A unit of asynchronous work, e.g. writing a file or creating a directory.
         */
        interface Task {
            /**
             * May throw IOException; runAsync records it as the extractor's failure.
             */
            void run() throws IOException;
        }

        /**
         * Pairs a created directory with the header whose mode is applied in finishDirectories.
         */
        private record DirectoryEntry(Path path, TarArchiveEntry entry) {}

    }

    /**
     * A symbolic link whose target's path is resolved relative to the link's parent directory.
     */
    private record PendingSymlink(Path link, Path target, Path resolved) {}

    /**
     * Validates targets, then creates links in repeated passes until every link is made, a pass
     * creates nothing, or link creation is found unsupported. Returns the number of links created;
     * skipped and failed links are not counted. A failed link is reported and not retried.
     */
    private static int restoreSymlinks(
            List<DeferredSymlink> deferredSymlinks,
            Path outputDir,
            Consumer<String> symlinkFailureReporter
    ) {
        // Holds only links whose target parses as a path and resolves inside outputDir.
        List<PendingSymlink> pending = new ArrayList<>(deferredSymlinks.size());
        for (var symlink : deferredSymlinks) {
            Path targetPath;
            try {
                // Target names come from the archive and may not be valid paths on this platform,
                // for example with characters it forbids.
                targetPath = Path.of(symlink.targetName());
            } catch (InvalidPathException e) {
                logger.debug(
                        "Skipping symbolic link entry whose target is not a path on this platform: {}",
                        symlink.targetName()
                );
                continue;
            }
            // Targets are resolved from the link's directory, as the filesystem will: for link
            // a/b/l with target "../c", the resolved path is a/c.
            var resolvedTarget = symlink.linkPath().getParent().resolve(targetPath).normalize();
            // Rejects targets that would point outside the extracted tree, both relative ones
            // climbing out and absolute ones elsewhere.
            if (!resolvedTarget.startsWith(outputDir)) {
                logger.debug("Skipping symbolic link entry targeting outside the output dir: {}", symlink.targetName());
                continue;
            }
            pending.add(new PendingSymlink(symlink.linkPath(), targetPath, resolvedTarget));
        }
        // Links whose target does not exist yet, e.g. another link, are retried in a later pass.
        int created = 0;
        // The flag is static, so once any extraction finds links unsupported, later extractions
        // create no links until resetSymlinkState is called.
        while (!pending.isEmpty() && !symlinkUnsupportedWarned.get()) {
            List<PendingSymlink> next = new ArrayList<>();
            int createdThisPass = 0;
            for (var pendingLink : pending) {
                // Stops mid-pass as soon as a failure marked links unsupported, avoiding one
                // failed attempt per remaining link.
                if (symlinkUnsupportedWarned.get()) {
                    break;
                }
                // NOFOLLOW_LINKS lets a link pointing to another link count as ready once that
                // link exists, even if its final target does not.
                if (!Files.exists(pendingLink.resolved(), LinkOption.NOFOLLOW_LINKS)) {
                    next.add(pendingLink);
                    continue;
                }
                try {
                    // The link's parent might have had no directory entry in the archive.
                    Files.createDirectories(pendingLink.link().getParent());
                    // Replaces any existing file at the link path
                    Files.deleteIfExists(pendingLink.link());
                    // The unresolved target is stored, so relative links stay relative on disk.
                    Files.createSymbolicLink(pendingLink.link(), pendingLink.target());
                    createdThisPass++;
                } catch (IOException | UnsupportedOperationException e) {
                    // The failed link is not added to next, so it is dropped rather than retried.
                    reportSymlinkFailure(pendingLink.link(), e, symlinkFailureReporter);
                }
            }
            // Without progress, later passes would see the same missing targets, so the remaining
            // links are abandoned.
            if (createdThisPass == 0) {
                // None of the remaining targets exist
                break;
            }
            created += createdThisPass;
            pending = next;
        }
        return created;
    }

    /**
     * Set once the reporter has been told links are unsupported; also stops all further link
     * creation.
     */
    private static final AtomicBoolean symlinkUnsupportedWarned = new AtomicBoolean();
    /**
     * Set once any other link failure has been reported, limiting those messages to one per JVM
     * until reset.
     */
    private static final AtomicBoolean symlinkFailureWarned = new AtomicBoolean();

    /**
     * Sends at most one message for unsupported links and one for other failures, and suppresses
     * every later message of the same kind.
     */
    private static void reportSymlinkFailure(
            Path outputPath,
            Exception cause,
            Consumer<String> symlinkFailureReporter
    ) {
        // Classifying the failure may probe the file system once, see isSymlinkUnsupported.
        if (isSymlinkUnsupported(cause)) {
            if (symlinkUnsupportedWarned.compareAndSet(false, true)) {
                symlinkFailureReporter.accept(
                        "Cannot restore symbolic links (failed to create "
                                + outputPath + ": " + cause
                                + "). On Windows, enable Developer Mode to allow symbolic link creation. "
                                + "Symbolic links will be skipped."
                );
            }
        } else if (symlinkFailureWarned.compareAndSet(false, true)) {
            symlinkFailureReporter.accept("Cannot restore symbolic link "
                    + outputPath + " (" + cause + "). It will be skipped.");
        }
    }

    /**
     * An UnsupportedOperationException answers directly; an IOException is ambiguous, so the
     * platform is probed once and the answer cached.
     */
    private static boolean isSymlinkUnsupported(Exception cause) {
        if (cause instanceof UnsupportedOperationException) {
            return true;
        }
        // Reads the cached probe result; null means not probed yet.
        var supported = symlinkSupported.get();
        if (supported == null) {
            supported = probeSymlinkSupport();
            // If two threads probe at once, the first stored result is kept; this thread still
            // uses its own value for this call.
            symlinkSupported.compareAndSet(null, supported);
        }
        return !supported;
    }

    /**
     * Null until the first probe, and again after resetSymlinkState.
     */
    private static final AtomicReference<Boolean> symlinkSupported = new AtomicReference<>();

    /**
     * Whether the filesystem of the system temp dir supports symbolic link creation.
     */
    private static boolean probeSymlinkSupport() {
        // Tested in the system temp directory, whose file system may differ from the output
        // directory's.
        Path probeDir = null;
        try {
            // A fresh directory keeps the probe from clashing with existing files or other probes.
            probeDir = Files.createTempDirectory("dv-symlink-probe");
            var probeTarget = Files.createFile(probeDir.resolve("target"));
            try {
                // The relative target name makes this the same kind of link that restoreSymlinks
                // usually creates.
                Files.createSymbolicLink(probeDir.resolve("link"), probeTarget.getFileName());
                return true;
            } catch (IOException | UnsupportedOperationException e) {
                return false;
            }
        } catch (IOException | RuntimeException e) {
            // Assume support, so that the individual link failures are still reported
            logger.debug("Could not probe whether this platform creates symbolic links", e);
            // A failed setup is treated as support so the actual link failure is reported rather
            // than hidden.
            return true;
        } finally {
            if (probeDir != null) {
                // Removed on every path, including successful probes.
                FileUtils.deleteQuietly(probeDir.toFile());
            }
        }
    }

    /**
     * Clears the warning flags and the cached probe so the next extraction tries links, probes and
     * warns again.
     */
    static void resetSymlinkState() {
        symlinkUnsupportedWarned.set(false);
        symlinkFailureWarned.set(false);
        symlinkSupported.set(null);
    }

    /**
     * Decides whether real mode bits can be read or written on the store holding the path.
     */
    private static boolean supportsPosixFileView(Path path) throws IOException {
        return Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class);
    }

    /**
     * Counts bytes written through it and reports the total once, when closed.
     */
    static class ByteCountingOutputStream extends ProxyOutputStream {

        private final LongConsumer countConsumer;

        /**
         * Not thread-safe; each stream is used by one writer.
         */
        private long count = 0;

        ByteCountingOutputStream(OutputStream out, LongConsumer countConsumer) {
            super(out);
            this.countConsumer = countConsumer;
        }

        /**
         * Called with the length of each write before delegating, so counted bytes include writes
         * that then fail.
         */
        @Override
        protected void beforeWrite(final int n) {
            // Single-byte writes arrive here with n equal to 1.
            count += n;
        }

        /**
         * The total is handed over only after the delegate closes without throwing.
         */
        @Override
        public void close() throws IOException {
            super.close();
            // For the compressed counter, this includes bytes the compressor flushes on close.
            countConsumer.accept(count);
        }
    }

    /**
     * Counts bytes read through it and can report the total when closed, or on demand via
     * getCount.
     */
    static class ByteCountingInputStream extends ProxyInputStream {

        private final LongConsumer countConsumer;

        /**
         * Updated on the reading thread only.
         */
        private long count = 0;

        /**
         * Without a consumer the count is available only through getCount.
         */
        ByteCountingInputStream(InputStream in) {
            this(in, null);
        }

        ByteCountingInputStream(InputStream in, LongConsumer countConsumer) {
            super(in);
            this.countConsumer = countConsumer;
        }

        long getCount() {
            return count;
        }

        /**
         * Receives the count returned by each read, including -1 at end of stream.
         */
        @Override
        protected void afterRead(final int n) {
            // End of stream adds nothing.
            if (n < 0) {
                return;
            }
            count += n;
        }

        /**
         * The consumer, if any, receives the total after the delegate closes.
         */
        @Override
        public void close() throws IOException {
            super.close();
            // Null when built with the one-argument constructor.
            if (countConsumer != null) {
                countConsumer.accept(count);
            }
        }
    }

    /**
     * Converts file permissions to tar modes when archiving and back when extracting, with or
     * without a POSIX attribute view.
     */
    static class FileModes {

        /**
         * With a POSIX view the exact mode is copied; otherwise a mode is synthesized from the
         * file kind, the writable flag and whether it is a wrapper launcher.
         */
        static void setEntryMode(
                Path from,
                String fromRelativePath,
                TarArchiveEntry to,
                ElementType elementType,
                boolean supportsPosixFileView
        ) throws IOException {
            // Let tar archive store POSIX permissions if possible
            if (supportsPosixFileView) {
                // The unix:mode value includes file-type bits, so the header mode matches what the
                // platform reports.
                var mode = (int) Files.getAttribute(from, "unix:mode");
                to.setMode(mode);
            } else {
                // Without a POSIX view, the permission bits are synthesized from the writable flag.
                int mode = Files.isDirectory(from) ? 0040755 : 0100644;
                // Clearing 0200 removes owner write, so a read-only file 0100644 becomes 0100444.
                if (!Files.isWritable(from)) {
                    mode &= ~0200;
                }
                // Marks the Gradle and Maven wrapper launchers executable.
                if (isWrapperExecutable(elementType, fromRelativePath)) {
                    // Adds execute for owner, group and others, so 0100644 becomes 0100755.
                    mode |= 0111;
                }
                // Directories stay 0040755 unless unwritable, since wrapper launchers are never
                // directories.
                to.setMode(mode);
            }
        }

        /**
         * With a POSIX view the full stored mode is applied; otherwise only a cleared owner-write
         * bit is honoured, by making the file read-only. Files are never made writable here.
         */
        static void restoreMode(TarArchiveEntry from, Path to, boolean supportsPosixFileView) throws IOException {
            // Used only for the read-only check; the POSIX branch reads the mode again.
            var mode = from.getMode();
            if (supportsPosixFileView) {
                // The file-type bits in the stored mode come from the same attribute on the
                // writing side.
                Files.setAttribute(to, "unix:mode", from.getMode());
            } else if ((mode & 0200) == 0) {
                // Only the writable flag is restored without a POSIX view.
                to.toFile().setReadOnly();
            }
        }

        // Gradle launcher inside a wrapper distribution.
        private static final Pattern GRADLE_WRAPPER_PATTERN =
                Pattern.compile("wrapper/dists/[^/]+/[^/]+/[^/]+/bin/gradle");
        // Maven launchers (`mvn`, `mvnDebug`, `mvnyjp`) inside a wrapper distribution at either depth.
        private static final Pattern MAVEN_WRAPPER_PATTERN =
                Pattern.compile("wrapper/dists/(?:[^/]+/[^/]+|[^/]+/[^/]+/[^/]+)/bin/mvn(?:Debug|yjp)?");

        /**
         * Only the two wrapper element types can mark files executable, and the cheap prefix test
         * rejects other paths before normalizing. Example matches: Gradle needs exactly three
         * directories, as in wrapper/dists/a/b/c/bin/gradle; Maven accepts two or three, as in
         * wrapper/dists/a/b/bin/mvn or wrapper/dists/a/b/c/bin/mvnDebug.
         */
        private static boolean isWrapperExecutable(ElementType elementType, String relativePath) {
            if ((!GradleWrapperType.GRADLE_WRAPPER.equals(elementType)
                    && !MavenWrapperType.MAVEN_WRAPPER_DISTRIBUTION.equals(elementType))
                    || !relativePath.startsWith("wrapper")) {
                return false;
            }
            // The patterns use forward slashes, so the path is normalized by PathNames before
            // matching.
            String normalized = PathNames.normalize(relativePath);
            return isGradleWrapperExecutable(elementType, normalized)
                    || isMavenWrapperExecutable(elementType, normalized);
        }

        /**
         * Requires both the Gradle wrapper type and a full match of the path.
         */
        private static boolean isGradleWrapperExecutable(ElementType elementType, String normalizedRelativePath) {
            return GradleWrapperType.GRADLE_WRAPPER.equals(elementType)
                    && GRADLE_WRAPPER_PATTERN.matcher(normalizedRelativePath).matches();
        }

        /**
         * Requires both the Maven wrapper distribution type and a full match against one of the
         * three launcher names.
         */
        private static boolean isMavenWrapperExecutable(ElementType elementType, String normalizedRelativePath) {
            return MavenWrapperType.MAVEN_WRAPPER_DISTRIBUTION.equals(elementType)
                    && MAVEN_WRAPPER_PATTERN.matcher(normalizedRelativePath).matches();
        }

    }

}
