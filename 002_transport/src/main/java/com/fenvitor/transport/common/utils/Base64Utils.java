/*
 * Converts between text and standard Base64, using UTF-8 for the string bytes in both directions,
 * so decoding an encoded string gives back the same text.
 */
package com.fenvitor.transport.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Utils {
    private Base64Utils() {
    }

    public static String encode(final String val) {
        final byte[] plainBytes = val.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(plainBytes);
    }

    public static String decode(final String encodeVal) {
        final byte[] plainEncodeBytes = encodeVal.getBytes(StandardCharsets.UTF_8);
        // Throws IllegalArgumentException when the input is not valid Base64.
        final byte[] bytes = Base64.getDecoder().decode(plainEncodeBytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
