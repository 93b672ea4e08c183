/*
 * Checks MD5Utils.calc over a file's bytes and over a string, each giving a lower-case hex digest,
 * and that a null string yields null.
 */
package com.fenvitor.infra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5UtilsTest {

    @Test
    void digestsFileContentAndText(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a.txt");
        Files.write(file, "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Utils.calc(file));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.calc("abc"));
        // The cast selects the String overload for the null argument.
        assertNull(MD5Utils.calc((String) null));
    }
}
