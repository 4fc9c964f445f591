/*
 * Builds version 7 UUIDs: a millisecond timestamp at the top of the first long, then the version
 * nibble, then random bits from a shared SecureRandom.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

public final class UuidV7Generator {

    private static final long VERSION_BITS = 7L << 12;
    private static final long RAND_A_MASK = 0xFFFL;
    private static final long VARIANT_BIT = 0x8000000000000000L;
    private static final long RAND_B_MASK = 0x3FFFFFFFFFFFFFFFL;

    private UuidV7Generator() {
    }

    public static UUID generate() {
        return generateAt(System.currentTimeMillis());
    }

    static UUID generateAt(long timestampMs) {
        byte[] entropy = new byte[16];
        SecureRandomHolder.RANDOM.nextBytes(entropy);
        ByteBuffer buffer = ByteBuffer.wrap(entropy);

        // The timestamp takes bits 63 to 16; version 7 goes in bits 15 to 12, and the low 12 bits
        // of the first random long fill the rest.
        long mostSigBits = (timestampMs << 16);
        mostSigBits |= VERSION_BITS;
        mostSigBits |= (buffer.getLong() & RAND_A_MASK);

        long leastSigBits = buffer.getLong();
        // Clearing the top two bits and then setting the highest one yields the standard variant
        // bits 10.
        leastSigBits &= RAND_B_MASK;
        leastSigBits |= VARIANT_BIT;

        return new UUID(mostSigBits, leastSigBits);
    }

    private static final class SecureRandomHolder {
        private static final SecureRandom RANDOM = new SecureRandom();
    }

}
