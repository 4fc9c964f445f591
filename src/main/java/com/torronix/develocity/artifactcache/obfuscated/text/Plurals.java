/*
 * Picks the singular or plural wording for a count in user-facing messages: exactly one gives the
 * singular, every other count (zero included) the plural.
 */
package com.torronix.develocity.artifactcache.obfuscated.text;

public final class Plurals {

    private Plurals() {
    }

    public static String select(long count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }
}
