/*
 * Parses the JSON objects that docker events prints, and reports how many fall after a start time
 * and which image names or IDs they mention. A log that is both long and newer than the start
 * throughout is marked incomplete, since older events may have been dropped. Container create
 * events and image pull, push and save events are the only ones that add images.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.torronix.develocity.artifactcache.obfuscated.json.Json;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A summary of the daemon's event log: whether it is complete, how many events fall in the window, and the images
 * those events name.
 */
public record DaemonEventSummary(boolean complete, int eventCount, Set<String> images) {

    /**
     * A log with at least this many events may have been cut off, unless it reaches back to the start of the window.
     */
    static final int LARGE_LOG_THRESHOLD = 256;

    /**
     * Image actions whose events name the image through the actor's ID and name attribute.
     */
    private static final Set<String> KNOWN_ACTIONS = Set.of("pull", "push", "save");

    public DaemonEventSummary(boolean complete, int eventCount, Set<String> images) {
        this.complete = complete;
        this.eventCount = eventCount;
        // Stored as an unmodifiable copy; addImage never adds a blank or null name, so the copy
        // cannot fail on a null element.
        this.images = Set.copyOf(images);
    }

    /**
     * Reads a {@code docker events} log of JSON objects.
     *
     * @param since  the start of the window; events at or before it are not counted
     */
    public static DaemonEventSummary parse(String log, Instant since) {
        // For example, 10 seconds plus 5 nanoseconds gives 10_000_000_005.
        long sinceNanos = since.getEpochSecond() * 1_000_000_000L + since.getNano();
        List<JsonNode> events = new ArrayList<>();
        try (JsonParser parser = Json.mapper().createParser(log)) {
            // Reads a run of top-level JSON values one after another, so newline-separated objects
            // need no enclosing array; any malformed content ends in the IllegalStateException
            // below.
            MappingIterator<JsonNode> values = Json.mapper().readValues(parser, JsonNode.class);
            while (values.hasNextValue()) {
                events.add(values.nextValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException("The daemon's event log could not be read: " + e.getMessage(), e);
        }

        // An empty log yields Long.MAX_VALUE here, but it is still complete because its size is
        // below the threshold.
        long oldestNanos = events.stream().mapToLong(DaemonEventSummary::timestampNanos).min().orElse(Long.MAX_VALUE);
        // Complete when the log is short or reaches back to the start of the window.
        boolean complete = events.size() < LARGE_LOG_THRESHOLD || oldestNanos <= sinceNanos;

        Set<String> images = new LinkedHashSet<>();
        int inWindow = 0;
        for (JsonNode event : events) {
            if (timestampNanos(event) <= sinceNanos) {
                // Before the window.
                continue;
            }
            inWindow++;
            String type = event.path("Type").asText("");
            String action = event.path("Action").asText("");
            JsonNode attributes = event.path("Actor").path("Attributes");
            if ("container".equals(type) && "create".equals(action)) {
                // The image the container was created from.
                addImage(images, attributes.path("image").asText(""));
                addImage(images, event.path("from").asText(""));
            } else if ("image".equals(type) && KNOWN_ACTIONS.contains(action)) {
                addImage(images, event.path("Actor").path("ID").asText(""));
                addImage(images, attributes.path("name").asText(""));
            }
        }
        return new DaemonEventSummary(complete, inWindow, images);
    }

    /**
     * The time of the event in nanoseconds: {@code timeNano} if present, otherwise {@code time} in seconds.
     */
    private static long timestampNanos(JsonNode event) {
        // An event with time 10 and no timeNano gives 10_000_000_000; one with neither gives 0 and
        // is treated as before any start at or after the epoch.
        long nanos = event.path("timeNano").asLong(0);
        return nanos != 0 ? nanos : event.path("time").asLong(0) * 1_000_000_000;
    }

    private static void addImage(Set<String> images, String candidate) {
        if (!candidate.isBlank()) {
            images.add(candidate);
        }
    }
}
