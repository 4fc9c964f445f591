/*
 * Receives the outcome of a restore request: the bytes restored with their trust classification,
 * a miss, or a failure. Failures are shown as warnings, quiet failures only at debug level.
 */
package com.torronix.develocity.artifactcache.obfuscated.options;

import com.torronix.develocity.artifactcache.obfuscated.content.TrustClassification;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.Optional;

public class LookupOptions {

    private final ConsoleLogger consoleLogger;

    public LookupOptions(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    public Observer observer() {
        return new Observer() {
            @Override
            public void onRestored(long size, Optional<TrustClassification> trustClassification) {
            }

            @Override
            public void onNotFound() {
            }

            @Override
            public void onFailure(String message) {
                consoleLogger.warn(message);
            }

            @Override
            public void onQuietFailure(String message) {
                consoleLogger.debug(message);
            }
        };
    }

    public interface Observer {

        void onRestored(long size, Optional<TrustClassification> trustClassification);

        void onNotFound();

        void onFailure(String message);

        void onQuietFailure(String message);

    }

}
