package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of strings.
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    /**
     * @param s the string, taken as UTF-8 bytes
     * @return the Base64 (RFC 4648) form of s
     */
    public static String encodeString(final String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
