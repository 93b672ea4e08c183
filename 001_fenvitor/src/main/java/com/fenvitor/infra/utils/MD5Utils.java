package com.fenvitor.infra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Utils {

    private MD5Utils() {
    }

    /**
     * Digest of the file's contents, read as a stream.
     */
    public static String calc(Path file) throws IOException {
        MessageDigest digest = md5();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Digest of the UTF-8 bytes of content; null for null content.
     */
    public static String calc(String content) {
        if (content == null) {
            return null;
        }
        return HexFormat.of().formatHex(md5().digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
