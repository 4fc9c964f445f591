/*
 * Post-processes the directory of one restored element, such as unpacking archives into it.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.nio.file.Path;

public interface RestoredElementHandler {

    void handle(Path restoredElementDir);
}
