/*
 * Argument checks whose failure message is built only when the check fails.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Supplier;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Supplier<String> message) {
        if (!expression) {
            throw new IllegalArgumentException(message.get());
        }
    }

}
