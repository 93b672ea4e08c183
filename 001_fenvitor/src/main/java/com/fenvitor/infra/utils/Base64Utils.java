/*
 * Converts strings to and from Base64, using UTF-8 for the text bytes.
 */
package com.fenvitor.infra.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Utils {

    private static final Logger log = LoggerFactory.getLogger(Base64Utils.class);

    private Base64Utils() {
    }

    /**
     * Null, empty or whitespace-only input gives null; text that is not valid Base64 makes the JDK
     * decoder throw IllegalArgumentException.
     */
    public static String decode(String content) {
        if (StringUtils.isBlank(content)) {
            return null;
        }
        byte[] buff = Base64.getDecoder().decode(content);
        return new String(buff, StandardCharsets.UTF_8);
    }

    /**
     * Only null maps to null, so an empty string encodes to an empty string.
     */
    public static String encode(String content) {
        if (content == null) {
            return null;
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }

}
