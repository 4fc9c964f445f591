/*
 * An artifact cache failure after which no further cache operation is attempted, such as a
 * forbidden response. Its message is shown to the user as is.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.obfuscation.KeepName;

@KeepName
public class TerminalArtifactCacheException extends ArtifactCacheException {

    public TerminalArtifactCacheException(String message) {
        super(message);
    }

}
