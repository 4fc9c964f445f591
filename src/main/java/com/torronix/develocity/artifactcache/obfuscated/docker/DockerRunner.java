/*
 * Docker support of one restore: opened on the run directory of the working directory, it gives
 * the OCI layout the restored blobs go to, loads the restored images into the daemon within the
 * time left, copies restored builder images into the builder restore directory, and deletes the
 * layout when closed.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTarget;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryCleaner;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Restores Docker images through the run directory {@link RunDirectory} and the daemon {@link DockerClient}.
 */
public final class DockerRunner {

    private static final String SKIPPED_FEATURE = "Docker image restore";

    private final RunDirectory runDir;
    private final DockerClient docker;
    private final int loadParallelism;
    private final ConsoleLogger consoleLogger;

    private DockerRunner(RunDirectory runDir, DockerClient docker, int loadParallelism, ConsoleLogger consoleLogger) {
        this.runDir = runDir;
        this.docker = docker;
        this.loadParallelism = loadParallelism;
        this.consoleLogger = consoleLogger;
    }

    /**
     * Opens the runner on the run directory of {@code workDir}; empty, with a warning, when that directory cannot be
     * used.
     */
    public static Optional<DockerRunner> open(Path homeDir, Path workDir, Map<String, String> env, int loadParallelism, ConsoleLogger consoleLogger) {
        Properties systemProperties = new Properties();
        systemProperties.setProperty("user.home", homeDir.toString());
        return RunDirectory.fromEnvironment(env, systemProperties, workDir, consoleLogger, SKIPPED_FEATURE)
            .filter(runDir -> runDir.ensureWritable(consoleLogger, SKIPPED_FEATURE))
            .map(runDir -> new DockerRunner(runDir, new DockerClient(env, consoleLogger), loadParallelism, consoleLogger));
    }

    /**
     * The OCI layout directory that the restored image blobs are written to.
     */
    public Path getLayoutDir() {
        return runDir.getLayoutDir();
    }

    /**
     * The image store target, listed after the directory targets.
     */
    public Collection<RestoreTarget> getRestoreTargets() {
        return List.of(new RestoreTarget(ContentRoot.forDockerImageStore(getLayoutDir()), consoleLogger));
    }

    /**
     * Loads the restored images into the daemon within {@code timeLeft}.
     */
    public DockerImageLoader.LoadResult loadImages(List<FileEntry> images, Duration timeLeft) {
        return new DockerImageLoader(docker, consoleLogger, () -> LoadBudget.of(timeLeft), loadParallelism).load(runDir, images);
    }

    /**
     * Copies the blobs of the builder images from the layout into the builder restore directory and writes its OCI
     * index, stopping once {@code timeLeft} is spent. An image whose blobs cannot be copied is left out with a warning.
     */
    public void copyBuilderImages(List<FileEntry> builderImages, Duration timeLeft) {
        if (builderImages.isEmpty()) {
            return;
        }
        LoadBudget budget = LoadBudget.of(timeLeft);
        Path layoutDir = runDir.getLayoutDir();
        Path builderDir = runDir.getBuilderRestoreDir();
        List<FileEntry> copied = new ArrayList<>();
        for (FileEntry image : builderImages) {
            if (budget.remaining() == 0) {
                consoleLogger.print("Docker: time spent, not copying builder image '%s'", image.reference());
                continue;
            }
            try {
                UncheckedIo.run(() -> {
                    for (String digest : image.allDigests()) {
                        Path target = BlobLayout.blobPath(builderDir, digest);
                        if (!Files.exists(target)) {
                            Files.createDirectories(target.getParent());
                            Files.copy(BlobLayout.blobPath(layoutDir, digest), target);
                        }
                    }
                });
                copied.add(image);
            } catch (UncheckedIOException e) {
                consoleLogger.warn("Failed to copy Docker builder image '%s': %s", image.reference(), e.getMessage());
            }
        }
        if (!copied.isEmpty()) {
            UncheckedIo.run(() -> {
                Files.writeString(builderDir.resolve("oci-layout"), "{\"imageLayoutVersion\":\"1.0.0\"}");
                Files.writeString(builderDir.resolve("index.json"), BlobLayout.indexJson(copied));
            });
        }
    }

    /**
     * Deletes the layout, whose images are in the daemon by now; a failure is only logged.
     */
    public void close() {
        try {
            DirectoryCleaner.deleteRecursively(runDir.getLayoutDir());
        } catch (IOException e) {
            consoleLogger.warn("Failed to delete the Docker layout %s: %s", runDir.getLayoutDir(), e.getMessage());
        }
    }
}
