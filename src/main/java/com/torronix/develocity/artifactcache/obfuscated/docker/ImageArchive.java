/*
 * A saved Docker image archive. Holds the exception for an archive, or a blob in it, that cannot
 * be read as an image; error reporting shows it as a corrupt or unreadable image.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.io.IOException;

public final class ImageArchive {

    private ImageArchive() {
    }

    /**
     * An image whose archive or blobs are malformed.
     */
    public static final class CorruptImageException extends IOException {

        public CorruptImageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
