package com.valbevan.fusionreactor.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * File and byte helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @param data the bytes to compress
     * @return data in gzip format
     */
    public static byte[] gzipCompress(final byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 2));
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
