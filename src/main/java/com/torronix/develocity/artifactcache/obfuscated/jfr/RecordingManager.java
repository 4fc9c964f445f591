/*
 * Runs at most one JFR recording for the process. start opens a recording from a RecordingConfig
 * and replaces any earlier one; stop ends it and writes it to the configured file. When
 * sanitization is deferred the left-out events are recorded into a temporary file and filtered out
 * when stop writes the configured file; otherwise they are never enabled and a recording that is
 * not stopped is still written when the JVM exits.
 */
package com.torronix.develocity.artifactcache.obfuscated.jfr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Set;

import jdk.jfr.Configuration;
import jdk.jfr.EventSettings;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.consumer.RecordingFile;

public final class RecordingManager {

    private static final Object LOCK = new Object();
    private static Recording recording;
    private static RecordingConfig activeConfig;

    private RecordingManager() {
    }

    public static boolean isActive() {
        synchronized (LOCK) {
            return recording != null && recording.getState() == RecordingState.RUNNING;
        }
    }

    public static void start(RecordingConfig config) {
        synchronized (LOCK) {
            stop();
            Recording newRecording;
            try {
                newRecording = new Recording(Configuration.getConfiguration(config.preset.jdkConfigurationName));
            } catch (IOException | ParseException e) {
                throw new IllegalStateException("Cannot read the JFR configuration " + config.preset.jdkConfigurationName, e);
            }
            config.events.forEach(newRecording::enable);
            config.eventSettings.forEach((eventName, settings) -> {
                EventSettings eventSettings = newRecording.enable(eventName);
                settings.forEach(eventSettings::with);
            });
            if (!config.deferSanitization) {
                config.removedEvents().forEach(newRecording::disable);
            }
            newRecording.setToDisk(config.toDisk);
            if (config.dumpOnExit != null) {
                try {
                    newRecording.setDestination(config.deferSanitization ? Files.createTempFile("recording", ".jfr") : config.dumpOnExit);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                newRecording.setDumpOnExit(!config.deferSanitization);
            }
            newRecording.start();
            recording = newRecording;
            activeConfig = config;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (recording == null) {
                return;
            }
            Recording stopped = recording;
            RecordingConfig config = activeConfig;
            recording = null;
            activeConfig = null;
            Path written = stopped.getDestination();
            if (stopped.getState() == RecordingState.RUNNING) {
                stopped.stop();
            }
            stopped.close();
            if (config.deferSanitization && written != null) {
                sanitize(written, config.dumpOnExit, config.removedEvents());
            }
        }
    }

    /**
     * Copies the raw recording to the destination without the removed events, then deletes the
     * raw file.
     */
    private static void sanitize(Path rawRecording, Path destination, Set<String> removedEvents) {
        try {
            try (RecordingFile recordingFile = new RecordingFile(rawRecording)) {
                recordingFile.write(destination, event -> !removedEvents.contains(event.getEventType().getName()));
            }
            Files.deleteIfExists(rawRecording);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
