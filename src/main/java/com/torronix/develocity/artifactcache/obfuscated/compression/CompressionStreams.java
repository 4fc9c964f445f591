/*
 * Wraps streams in the compression used for content archives: gzip, at the level the caller
 * gives when writing.
 */
package com.torronix.develocity.artifactcache.obfuscated.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;

public final class CompressionStreams {

    private CompressionStreams() {
    }

    /** Closing the returned stream finishes the compressed data and closes {@code out}. */
    public static OutputStream compress(OutputStream out, int level) throws IOException {
        GzipParameters parameters = new GzipParameters();
        parameters.setCompressionLevel(level);
        return new GzipCompressorOutputStream(out, parameters);
    }

    /** Closing the returned stream closes {@code in}. */
    public static InputStream decompress(InputStream in) throws IOException {
        return new GzipCompressorInputStream(in);
    }
}
