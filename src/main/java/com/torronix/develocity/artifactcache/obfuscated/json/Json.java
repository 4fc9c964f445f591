/*
 * Holds the one Jackson ObjectMapper shared by the code that reads JSON printed by other tools,
 * such as the docker CLI. Unknown properties are ignored, because those tools add fields over time.
 */
package com.torronix.develocity.artifactcache.obfuscated.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class Json {

    /**
     * ObjectMapper is thread safe once configured, so one instance serves every caller.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Json() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
