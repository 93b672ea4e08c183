/*
 * Static byte helpers: an MD5 digest of a whole array, and standard Base64 text for bytes such as
 * that digest.
 */
package com.fenvitor.transport.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class BinaryUtil {
    private BinaryUtil() {
    }

    public static byte[] calculateMd5(byte[] binaryData) {
        try {
            return MessageDigest.getInstance("MD5").digest(binaryData);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this unchecked exception only
            // surfaces on a broken runtime.
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    public static String toBase64String(byte[] binaryData) {
        return Base64.getEncoder().encodeToString(binaryData);
    }
}
