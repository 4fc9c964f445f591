/*
 * Hands out a directory after having it created. The caller supplies the creator, so it chooses
 * how the directory and its parents come to exist and how a failure is reported.
 */
package com.torronix.develocity.artifactcache.obfuscated.files;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class DirectoryPreparer {

    private DirectoryPreparer() {
    }

    /** Runs {@code creator} on {@code directory} and returns {@code directory}. */
    public static Path prepare(Path directory, Consumer<Path> creator) {
        creator.accept(directory);
        return directory;
    }
}
