/*
 * Normalizes any failure into one unchecked exception type: from unwraps the given throwable and
 * returns it as is when it already is this type, otherwise wraps it as the cause. execute runs a
 * throwing action and routes every caught Exception through from.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.common.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.function.ThrowingRunnable;
import com.torronix.obfuscation.KeepName;

@KeepName
public class ArtifactCacheException extends RuntimeException {

    public ArtifactCacheException(String message) {
        super(message);
    }

    private ArtifactCacheException(Throwable cause) {
        super(cause);
    }

    public static ArtifactCacheException from(Throwable throwable) {
        Throwable innerThrowable = Exceptions.unwrap(throwable);
        if (innerThrowable instanceof ArtifactCacheException artifactCacheException) {
            return artifactCacheException;
        } else {
            return new ArtifactCacheException(innerThrowable);
        }
    }

    public static void execute(ThrowingRunnable fn) {
        try {
            fn.run();
        } catch (Exception ex) {
            throw from(ex);
        }
    }

}
