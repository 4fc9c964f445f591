/*
 * Checks that a recording started without sensitive data, while a sensitive one runs, ends that
 * recording and turns sensitive-data inclusion off. The static profiler state is stopped after
 * each test.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.jfr.RecordingManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JfrProfilerTest {

    @TempDir
    Path tmp;

    @AfterEach
    void stop() {
        JfrProfiler.stop();
    }

    @Test
    void runWithoutSensitiveDataEndsASensitiveRecording() {
        JfrProfiler.startRecording(tmp.resolve("sensitive.jfr"), false, true, false);
        assertTrue(RecordingManager.isActive());

        // Only the third flag differs from the first call.
        JfrProfiler.startRecording(tmp.resolve("plain.jfr"), false, false, false);

        assertFalse(RecordingManager.isActive());
        assertFalse(SensitiveDataRedactor.isIncludeSensitiveData());
    }
}
