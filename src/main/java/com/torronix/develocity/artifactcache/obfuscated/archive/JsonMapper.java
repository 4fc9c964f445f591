/*
 * Holds the one Jackson ObjectMapper shared by the cache code. It understands Optional and
 * java.time values and ignores unknown properties, so newer servers and manifests can add fields.
 * Read and write failures are rethrown as UncheckedIOException.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public final class JsonMapper {

    /**
     * Disabling WRITE_DATES_AS_TIMESTAMPS makes java.time values serialize as ISO-8601 strings
     * rather than numbers. The configuration is applied once, when the class is initialized.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private JsonMapper() {
    }

    /**
     * Returns the shared instance itself, so any setting a caller changes on it applies to every
     * other user of this class.
     */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Path.toFile works only for paths on the default file system. A missing file and malformed
     * JSON both end up as UncheckedIOException.
     */
    public static <T> T readFile(Path path, Class<T> type) {
        try {
            return MAPPER.readValue(path.toFile(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Malformed JSON, or JSON that does not match the target type, is wrapped in the same way as a
     * file read failure.
     */
    public static <T> T readString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Delegates to readString, so it fails in the same way.
     */
    public static <T> T parse(String json, Class<T> type) {
        return readString(json, type);
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

}
