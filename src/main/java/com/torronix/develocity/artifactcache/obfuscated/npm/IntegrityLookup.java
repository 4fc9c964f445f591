/*
 * Finds the SHA-512 digest of an npm package in one index bucket file and returns it as lowercase
 * hex. lookupSha512Hex reads the whole file and splits it on '\n', starting from the last line and
 * moving backwards. It hands each non-empty line to parseIntegrity, which reads the JSON after the
 * first tab. The first non-empty integrity value ends the search, whether or not integrityToHex
 * can convert it. If no line carries an integrity field at all, reportBucket records a drift
 * event.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmIndexV5BucketParseDriftEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Integrity extractor: walks the bucket file from bottom to top and returns the first integrity found.
///
/// Files larger than [#MAX_BUCKET_BYTES] are rejected.
final class IntegrityLookup {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * Captures the base64 text after the first "sha512-" prefix found anywhere in the value, so
     * any text before that prefix is passed over.
     */
    private static final Pattern INTEGRITY_PATTERN = Pattern.compile("sha512-([A-Za-z0-9+/=]+)");

    /**
     * 1 << 20 is 1,048,576 bytes; the whole file is held in memory, so this bounds the buffer.
     */
    private static final long MAX_BUCKET_BYTES = 1 << 20;

    private IntegrityLookup() {
    }

    @Nullable
    static String lookupSha512Hex(Path bucketFile) {
        byte[] buf;
        try {
            if (Files.size(bucketFile) > MAX_BUCKET_BYTES) {
                return null;
            }
            buf = Files.readAllBytes(bucketFile);
        } catch (IOException ignored) {
            return null;
        }
        // end is the exclusive end of the current line, and each pass moves it to the newline just
        // before that line. For "a\nb\n" the first pass finds the newline at 3 and an empty line,
        // the second reads "b" (bytes 2..3), the third reads "a" (0..1), and then end is -1 and
        // the loop stops.
        int end = buf.length;
        int inspected = 0;
        int parsedValid = 0;
        while (end > 0) {
            int newlineIdx = lastNewlineIndex(buf, end - 1);
            int lineStart = newlineIdx + 1;
            if (lineStart < end) {
                inspected++;
                String line = new String(buf, lineStart, end - lineStart, StandardCharsets.UTF_8);
                String integrity = parseIntegrity(line);
                // A JSON null integrity counts as parsed but is skipped, so an earlier line can
                // still supply a value.
                if (integrity != null) {
                    parsedValid++;
                    if (!integrity.isEmpty()) {
                        return integrityToHex(integrity);
                    }
                }
            }
            end = newlineIdx;
        }
        // Empty files are not reported, and neither is a file where some line had an integrity
        // field, even a null one.
        if (buf.length > 0 && parsedValid == 0) {
            reportBucket(bucketFile, buf.length, inspected);
        }
        return null;
    }

    private static int lastNewlineIndex(byte[] buf, int fromInclusive) {
        for (int i = fromInclusive; i >= 0; i--) {
            if (buf[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /// Returns `null` if no valid integrity field, empty string if present but null, or the integrity string.
    @Nullable
    private static String parseIntegrity(String line) {
        int tabIdx = line.indexOf('\t');
        if (tabIdx < 0) {
            return null;
        }
        String json = line.substring(tabIdx + 1);
        JsonNode meta;
        try {
            meta = JsonMapper.mapper().readTree(json);
        } catch (IOException ignored) {
            return null;
        }
        JsonNode integrityNode = meta.get("integrity");
        if (integrityNode == null) {
            return null;
        }
        if (integrityNode.isNull()) {
            return "";
        }
        return integrityNode.asText();
    }

    @Nullable
    private static String integrityToHex(String integrity) {
        Matcher m = INTEGRITY_PATTERN.matcher(integrity);
        if (!m.find()) {
            return null;
        }
        try {
            byte[] digest = Base64.getDecoder().decode(m.group(1));
            if (digest.length != 64) {
                return null;
            }
            return HEX.formatHex(digest);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void reportBucket(Path bucketFile, long fileSizeBytes, int linesInspected) {
        NpmIndexV5BucketParseDriftEvent event = new NpmIndexV5BucketParseDriftEvent();
        event.fileName = bucketFile.getFileName().toString();
        event.fileSizeBytes = fileSizeBytes;
        event.linesInspected = linesInspected;
        event.commit();
    }
}
