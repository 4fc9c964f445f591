/*
 * Runs the docker CLI found on the PATH of the given environment, with that environment, so
 * settings such as DOCKER_HOST reach it. Each invocation is bounded by a timeout and recorded as a
 * DockerCommandEvent. A command that exits non-zero was answered but rejected; one that timed out
 * or never ran was not answered at all.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.events.DockerCommandEvent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the Docker daemon through the docker CLI. Safe to use from several threads at once.
 */
public final class DockerClient {

    private final Map<String, String> environment;
    private final ConsoleLogger consoleLogger;

    public DockerClient(Map<String, String> environment, ConsoleLogger consoleLogger) {
        this.environment = Map.copyOf(environment);
        this.consoleLogger = consoleLogger;
    }

    /**
     * Runs {@code docker image load --input <archive>} and waits at most {@code timeoutSeconds} for it.
     *
     * @throws DockerLoadException if the daemon rejected the archive or did not answer in time
     */
    public void load(Path archive, long timeoutSeconds) {
        DockerCommandEvent event = new DockerCommandEvent();
        event.begin();
        event.subcommand = "image load";
        event.timeoutSeconds = timeoutSeconds;
        try {
            event.archiveBytes = Files.size(archive);
            ProcessBuilder builder = new ProcessBuilder("docker", "image", "load", "--input", archive.toString())
                .redirectErrorStream(true);
            builder.environment().clear();
            builder.environment().putAll(environment);
            Process process;
            try {
                process = builder.start();
            } catch (IOException e) {
                consoleLogger.warn("Docker: could not run docker image load: %s", e.getMessage());
                throw new DockerLoadException("docker could not be run: " + e.getMessage(), false);
            }
            // Read on its own thread so a full pipe never blocks the command before the timeout.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = Thread.ofVirtual().start(() -> {
                try {
                    process.getInputStream().transferTo(output);
                } catch (IOException e) {
                    // The process was killed; its output no longer matters.
                }
            });
            boolean finished;
            try {
                finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for docker image load", e);
            }
            if (!finished) {
                process.destroyForcibly();
                event.timedOut = true;
                consoleLogger.warn("Docker: docker image load of %s did not finish within %ds", archive.getFileName(), timeoutSeconds);
                throw new DockerLoadException("docker image load timed out after " + timeoutSeconds + "s", false);
            }
            reader.join(Duration.ofSeconds(5));
            event.answered = true;
            event.exitCode = process.exitValue();
            if (event.exitCode != 0) {
                String message = output.toString(StandardCharsets.UTF_8).strip();
                consoleLogger.warn("Docker: docker image load of %s failed with exit code %d: %s", archive.getFileName(), event.exitCode, message);
                // The CLI itself fails this way when no daemon listens on its socket.
                throw new DockerLoadException(message, !message.contains("Cannot connect to the Docker daemon"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while reading the output of docker image load", e);
        } finally {
            event.commit();
        }
    }

    /**
     * A docker load that did not succeed; {@link #daemonAnswered()} tells a rejection from no answer at all.
     */
    public static final class DockerLoadException extends RuntimeException {

        private final boolean daemonAnswered;

        DockerLoadException(String message, boolean daemonAnswered) {
            super(message);
            this.daemonAnswered = daemonAnswered;
        }

        public boolean daemonAnswered() {
            return daemonAnswered;
        }
    }
}
