/*
 * Renders a long as short URL-safe text: the eight big-endian bytes in unpadded base64url, so
 * every value gives exactly eleven characters and equal values give equal text.
 */
package com.torronix.enterprise.guavaext.enclong;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Longs;

public final class EncodedLong {

    private EncodedLong() {
    }

    public static String encode(long value) {
        return BaseEncoding.base64Url().omitPadding().encode(Longs.toByteArray(value));
    }
}
