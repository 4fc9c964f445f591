/*
 * Deletes directory trees. deleteRecursively removes a path and everything below it, children
 * before parents, and does nothing when the path is absent. clean empties a directory and leaves
 * it in place, creating it when it does not exist yet. Symbolic links are removed, not followed.
 */
package com.torronix.develocity.artifactcache.obfuscated.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class DirectoryCleaner {

    private DirectoryCleaner() {
    }

    public static void deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    public static void clean(Path directory) throws IOException {
        if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> children = Files.list(directory)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    deleteRecursively(child);
                }
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        } else {
            Files.createDirectories(directory);
        }
    }

}
