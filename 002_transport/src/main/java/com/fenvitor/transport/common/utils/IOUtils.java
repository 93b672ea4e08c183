package com.fenvitor.transport.common.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    private IOUtils() {
    }

    /**
     * A stream that can be rewound for a resend: the stream itself when it supports mark/reset,
     * otherwise a buffering wrapper.
     */
    public static InputStream newRepeatableInputStream(InputStream original) throws IOException {
        if (original == null) {
            throw new IOException("no input stream");
        }
        return original.markSupported() ? original : new BufferedInputStream(original);
    }

    /**
     * True for an existing, readable regular file.
     */
    public static boolean checkFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }
}
