/*
 * An amount of storage in bytes. Factories take bytes or binary multiples (KiB, MiB, GiB), parse
 * reads text such as "500MiB", "2 GiB" or "1024", and toString prints the largest binary unit in
 * which the amount is at least one, with one decimal, for example "1.5 MiB".
 */
package com.torronix.enterprise.java.storage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageSize implements Comparable<StorageSize> {

    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};
    private static final Pattern SIZE_PATTERN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGT]i?B|B)?\\s*", Pattern.CASE_INSENSITIVE);

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    public static StorageSize ofBytes(long bytes) {
        return new StorageSize(bytes);
    }

    public static StorageSize ofKibibytes(long kibibytes) {
        return new StorageSize(Math.multiplyExact(kibibytes, 1024L));
    }

    public static StorageSize ofMebibytes(long mebibytes) {
        return new StorageSize(Math.multiplyExact(mebibytes, 1024L * 1024L));
    }

    public static StorageSize ofGibibytes(long gibibytes) {
        return new StorageSize(Math.multiplyExact(gibibytes, 1024L * 1024L * 1024L));
    }

    /**
     * Units are binary whatever their spelling, so "5MB" and "5MiB" both give 5 * 1024 * 1024
     * bytes; a number without unit counts bytes.
     */
    public static StorageSize parse(String text) {
        Matcher matcher = SIZE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid storage size: '" + text + "'");
        }
        String unit = matcher.group(2) == null ? "B" : matcher.group(2).toUpperCase(Locale.ROOT);
        int exponent = switch (unit.charAt(0)) {
            case 'K' -> 1;
            case 'M' -> 2;
            case 'G' -> 3;
            case 'T' -> 4;
            default -> 0;
        };
        double value = Double.parseDouble(matcher.group(1)) * Math.pow(1024, exponent);
        return new StorageSize((long) value);
    }

    public long getBytes() {
        return bytes;
    }

    @Override
    public int compareTo(StorageSize other) {
        return Long.compare(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageSize other && other.bytes == bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }

    @Override
    public String toString() {
        int unit = 0;
        double value = bytes;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
