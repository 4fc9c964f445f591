/*
 * Formats a duration for messages shown to users as its non-zero hour, minute and second parts,
 * for example "1h 5m", "10m" or "45s". A duration shorter than a second is shown in milliseconds,
 * such as "250ms".
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Duration;
import java.util.StringJoiner;

public final class DurationFormatter {

    private DurationFormatter() {
    }

    public static String format(Duration duration) {
        if (duration.compareTo(Duration.ofSeconds(1)) < 0) {
            return duration.toMillis() + "ms";
        }
        StringJoiner parts = new StringJoiner(" ");
        if (duration.toHours() > 0) {
            parts.add(duration.toHours() + "h");
        }
        if (duration.toMinutesPart() > 0) {
            parts.add(duration.toMinutesPart() + "m");
        }
        if (duration.toSecondsPart() > 0) {
            parts.add(duration.toSecondsPart() + "s");
        }
        return parts.toString();
    }
}
