/*
 * An immutable description of one JFR recording: the event classes to enable, the JDK preset to
 * start from, per-event settings, events to leave out, whether to buffer on disk and where to
 * write the recording. of builds a configuration, and with copies one and changes the copy.
 * Sanitized presets leave out the JDK events that copy the process list, environment and system
 * properties. With deferSanitization the left-out events are still recorded and are only removed
 * from the file when the recording is written.
 */
package com.torronix.develocity.artifactcache.obfuscated.jfr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jdk.jfr.Event;

public final class RecordingConfig {

    /**
     * Recorded environment variables, system properties and process command lines can hold
     * secrets, paths and image names, so sanitized presets drop them.
     */
    static final List<String> SANITIZED_EVENTS = List.of("jdk.InitialEnvironmentVariable", "jdk.InitialSystemProperty",
            "jdk.SystemProcess");

    final List<Class<? extends Event>> events;
    final Preset preset;
    final Map<String, Map<String, String>> eventSettings;
    final Set<String> excludedEvents;
    final boolean toDisk;
    final boolean deferSanitization;
    final Path dumpOnExit;

    private RecordingConfig(Builder builder) {
        this.events = List.copyOf(builder.events);
        this.preset = builder.preset;
        this.eventSettings = Map.copyOf(builder.eventSettings);
        this.excludedEvents = Set.copyOf(builder.excludedEvents);
        this.toDisk = builder.toDisk;
        this.deferSanitization = builder.deferSanitization;
        this.dumpOnExit = builder.dumpOnExit;
    }

    public static RecordingConfig of(Consumer<Builder> configuration) {
        Builder builder = new Builder();
        configuration.accept(builder);
        return new RecordingConfig(builder);
    }

    public RecordingConfig with(Consumer<Builder> configuration) {
        Builder builder = new Builder();
        builder.events.addAll(events);
        builder.preset = preset;
        builder.eventSettings.putAll(eventSettings);
        builder.excludedEvents.addAll(excludedEvents);
        builder.toDisk = toDisk;
        builder.deferSanitization = deferSanitization;
        builder.dumpOnExit = dumpOnExit;
        configuration.accept(builder);
        return new RecordingConfig(builder);
    }

    /**
     * The names left out of the written recording: the given exclusions plus, for sanitized
     * presets, the environment and system property events.
     */
    Set<String> removedEvents() {
        Set<String> removed = new LinkedHashSet<>(excludedEvents);
        removed.addAll(SANITIZED_EVENTS);
        return removed;
    }

    public enum Preset {
        SANITIZED_DEFAULT("default"),
        SANITIZED_PROFILE("profile");

        final String jdkConfigurationName;

        Preset(String jdkConfigurationName) {
            this.jdkConfigurationName = jdkConfigurationName;
        }
    }

    public static final class Builder {

        private final List<Class<? extends Event>> events = new ArrayList<>();
        private Preset preset = Preset.SANITIZED_DEFAULT;
        private final Map<String, Map<String, String>> eventSettings = new LinkedHashMap<>();
        private final Set<String> excludedEvents = new LinkedHashSet<>();
        private boolean toDisk;
        private boolean deferSanitization;
        private Path dumpOnExit;

        private Builder() {
        }

        public Builder events(List<Class<? extends Event>> eventClasses) {
            events.addAll(eventClasses);
            return this;
        }

        public Builder preset(Preset preset) {
            this.preset = preset;
            return this;
        }

        public Builder eventSettings(String eventName, Map<String, String> settings) {
            eventSettings.put(eventName, settings);
            return this;
        }

        public Builder excludeEvents(List<String> eventNames) {
            excludedEvents.addAll(eventNames);
            return this;
        }

        public Builder toDisk(boolean toDisk) {
            this.toDisk = toDisk;
            return this;
        }

        public Builder deferSanitization(boolean deferSanitization) {
            this.deferSanitization = deferSanitization;
            return this;
        }

        public Builder dumpOnExit(Path dumpOnExit) {
            this.dumpOnExit = dumpOnExit;
            return this;
        }
    }
}
