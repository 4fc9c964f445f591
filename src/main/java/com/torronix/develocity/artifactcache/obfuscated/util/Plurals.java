/*
 * Picks the singular or plural form of a word for a count, so messages read "1 image" and
 * "2 images". Zero takes the plural form.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

public final class Plurals {

    private Plurals() {
    }

    /**
     * The singular form when {@code count} is exactly one, otherwise the plural form; for example
     * 3 with "entry was" and "entries were" gives "entries were".
     */
    public static String pluralize(long count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }
}
