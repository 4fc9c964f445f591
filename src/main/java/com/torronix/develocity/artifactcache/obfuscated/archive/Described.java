/*
 * Gives implementers a default description by serializing them with JsonMapper.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

public interface Described {

    default String describe() {
        return JsonMapper.toJson(this);
    }
}
