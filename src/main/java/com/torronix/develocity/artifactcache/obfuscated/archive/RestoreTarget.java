/*
 * Moves restored elements from a staging directory into one content root, and deletes them again,
 * using a read-write lock and a discarded flag that is never cleared. mergeInto takes the shared
 * lock, so several threads can merge at once. discard takes the exclusive lock, sets the flag and
 * removes the element's tree, so any merge that starts afterwards only logs and returns. Merging
 * never overwrites: an element already present in the root is left as it is and the staged copy
 * stays where it was.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

public class RestoreTarget {

    private final ContentRoot contentRoot;
    private final ConsoleLogger consoleLogger;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Read and written only while the lock is held; once true it stays true for the life of this
     * target.
     */
    private boolean discarded;

    public RestoreTarget(ContentRoot contentRoot, ConsoleLogger consoleLogger) {
        this.contentRoot = contentRoot;
        this.consoleLogger = consoleLogger;
    }

    public ContentRoot getContentRoot() {
        return contentRoot;
    }

    public boolean isAbsent(String element) {
        // Files.notExists is true only when absence is confirmed, so a path whose existence cannot
        // be checked counts as present.
        return Files.notExists(contentRoot.getPath().resolve(element));
    }

    public void mergeInto(Path stagingDir, String element) {
        Path rootPath = this.contentRoot.getPath();
        Path sourcePath = stagingDir.resolve(element);
        Path targetPath = rootPath.resolve(element);

        // We need a shared lock here, so that multiple threads can merge into a content root at the same time,
        // but discarding acquires an exclusive lock.
        lock.readLock().lock();
        try {
            if (discarded) {
                consoleLogger.print("Not merging into %s (discarded): %s", contentRoot.getType(), targetPath);
                return;
            }

            // Creates the root on every merge, so a root that has not been created yet is made on
            // first use.
            ensureDirectory(rootPath);

            if (Files.notExists(targetPath)) {
                UncheckedIo.run(() -> {
                    // The element may be a nested relative path such as "a/b/c", so its parent
                    // directories are created inside the root before the move.
                    Files.createDirectories(targetPath.getParent());
                    moveFile(sourcePath, targetPath);
                });
            } else {
                consoleLogger.print("Not merging into %s (already exists): %s", contentRoot.getType(), targetPath);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean discard(String element) throws IOException {
        // We need an exclusive lock here, so that discarding cannot run in parallel with merging.
        lock.writeLock().lock();
        try {
            this.discarded = true;
            return deleteRecursively(contentRoot.getPath().resolve(element));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Protected so a subclass can replace how files are moved; ATOMIC_MOVE makes Files.move throw
     * AtomicMoveNotSupportedException when source and target are on different file stores.
     */
    protected void moveFile(Path sourcePath, Path targetPath) throws IOException {
        Files.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE);
    }

    private static boolean deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path)) {
            return false;
        }
        try (Stream<Path> list = Files.walk(path)) {
            // Reverse ordering puts children before their parents ("x/y/f", then "x/y", then "x"),
            // so each directory is already empty when it is deleted.
            list.sorted(Comparator.reverseOrder())
                .forEach(p -> UncheckedIo.run(() -> {
                    Files.deleteIfExists(p);
                }));
        }
        // Returns false only when nothing existed at the path.
        return true;
    }

    private static void ensureDirectory(Path contentRoot) {
        UncheckedIo.run(() -> {
            Files.createDirectories(contentRoot);
        });
        // Rejects a root path that exists but is not a directory.
        if (!Files.isDirectory(contentRoot)) {
            throw new IllegalStateException("Not a directory: " + contentRoot);
        }
    }

}
