/*
 * Holds one process-wide switch that decides whether strings, paths, URL paths and exception
 * messages put into JFR events appear raw or as fingerprints. Every public method reads the
 * volatile flag at call time, so a call to setIncludeSensitiveData affects later calls on any
 * thread. The single-value redact methods return null for null. Each fingerprint comes from one
 * deterministic helper, so equal inputs always give equal outputs and events can be correlated
 * without exposing the values.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.google.common.hash.Hashing;
import com.torronix.enterprise.guavaext.enclong.EncodedLong;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Controls whether potentially sensitive data is included in JFR events or replaced with fingerprints.
 * <p>
 * When redaction is enabled, a 64-bit FarmHash fingerprint is used instead of the raw value.
 */
public final class SensitiveDataRedactor {

    public static final String INCLUDE_SENSITIVE_DATA_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_JFR_INCLUDE_SENSITIVE_DATA";

    // true while sensitive values are included as-is instead of being replaced by fingerprints
    private static volatile boolean includeSensitiveData;

    private SensitiveDataRedactor() {
    }

    public static void setIncludeSensitiveData(boolean value) {
        includeSensitiveData = value;
    }

    public static boolean isIncludeSensitiveData() {
        return includeSensitiveData;
    }

    /**
     * Redacts a string value. Returns a fingerprint of the value if redaction is enabled,
     * or the original value otherwise. Null input is returned as-is.
     */
    @Nullable
    public static String redactString(@Nullable String value) {
        if (value == null || includeSensitiveData) {
            return value;
        }
        return fingerprint(value);
    }

    /**
     * Redacts a path value. Returns a fingerprint of the path string if redaction is enabled,
     * or the original path string otherwise. Null input is returned as-is.
     */
    @Nullable
    public static String redactPath(@Nullable Path path) {
        if (path == null) {
            return null;
        }
        return redactString(path.toString());
    }

    /**
     * Redacts each value and joins the results with the delimiter.
     */
    public static String redactAll(Collection<String> values, String delimiter) {
        // An empty collection yields an empty string. A null element stays null in redactString
        // and is joined as the text "null".
        return values.stream()
            .map(SensitiveDataRedactor::redactString)
            .collect(Collectors.joining(delimiter));
    }

    /**
     * Redacts URL path segments. Trailing well-known platform segments
     * ({@code cache}, {@code check-in}, {@code v2}) are preserved; all other non-empty segments,
     * including a trailing cache artifact name, and the query string are replaced with fingerprints.
     */
    @Nullable
    public static String redactUrl(@Nullable String path) {
        if (path == null || includeSensitiveData) {
            return path;
        }
        // Only the first '?' separates path from query, and everything after it, including any
        // further '?', is fingerprinted as one string at the end.
        int queryIndex = path.indexOf('?');
        String pathPart = queryIndex < 0 ? path : path.substring(0, queryIndex);
        // The -1 limit keeps trailing empty strings, so "/a/" splits into "", "a", "" and rejoins
        // with both slashes. A non-null string always yields at least one segment, which
        // preservedSegmentCount relies on.
        String[] segments = pathPart.split("/", -1);

        // firstPreservedIndex is the first index allowed to stay unredacted. For "/api/cache/abc" the
        // segments are "", "api", "cache", "abc" and the count is 2, so firstPreservedIndex is 2 and
        // redactedArtifactIndex is 3.
        int firstPreservedIndex = segments.length - preservedSegmentCount(segments);
        int redactedArtifactIndex = hasCacheArtifactName(segments) ? segments.length - 1 : -1;

        StringJoiner joiner = new StringJoiner("/");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            // Empty segments from leading, doubled or trailing slashes are kept so the slashes
            // survive. In the example, "api" and "abc" become fingerprints and "cache" is kept,
            // giving "/<fp>/cache/<fp>".
            boolean keep = segment.isEmpty() || (i >= firstPreservedIndex && i != redactedArtifactIndex);
            joiner.add(keep ? segment : fingerprint(segment));
        }
        return queryIndex < 0 ? joiner.toString() : joiner + "?" + fingerprint(path.substring(queryIndex + 1));
    }

    // number of path segments at the end that are well-known Develocity platform elements and not tool-specific
    private static int preservedSegmentCount(String[] segments) {
        // For "/x/check-in/v2" this returns 2, keeping "check-in/v2". With a single segment
        // secondLast is "", which matches none of the names.
        String last = segments[segments.length - 1];
        String secondLast = segments.length >= 2 ? segments[segments.length - 2] : "";
        if (secondLast.equals("check-in") && last.equals("v2")) {
            return 2;
        } else if (last.equals("check-in")) {
            return 1;
        } else if (secondLast.equals("cache")) {
            // drop artifact name but preserve the 'cache' segment
            return 2;
        } else {
            return 0;
        }
    }

    private static boolean hasCacheArtifactName(String[] segments) {
        // These three names after "cache" are not treated as artifact names, so
        // "/cache/lookup-latest" keeps both segments while "/cache/abc" fingerprints "abc".
        if (segments.length < 2 || !segments[segments.length - 2].equals("cache")) {
            return false;
        }
        String last = segments[segments.length - 1];
        return !last.equals("lookup-latest")
            && !last.equals("check-existence")
            && !last.equals("check-in");
    }

    /**
     * Produces a sanitized description of a throwable. Without a message, only the exception type is returned.
     * When redaction is enabled, the exception type is followed by a fingerprint of the message;
     * otherwise the raw message is returned.
     */
    public static String describeThrowable(Throwable t) {
        String message = t.getMessage();
        if (message == null) {
            return t.getClass().getSimpleName();
        }
        // With inclusion on, only the raw message comes back, without the type prefix. When
        // redacted, an IOException with message m gives "IOException: " followed by the
        // fingerprint of m.
        if (includeSensitiveData) {
            return message;
        }
        return t.getClass().getSimpleName() + ": " + fingerprint(message);
    }

    private static String fingerprint(String value) {
        // The FarmHash 64-bit fingerprint is stable across runs and JVMs, so the same UTF-8 text
        // always maps to the same long before EncodedLong renders it as a string.
        return EncodedLong.encode(Hashing.farmHashFingerprint64().hashString(value, StandardCharsets.UTF_8).asLong());
    }

}
