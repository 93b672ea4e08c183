/*
 * Copies one byte range of a source file into its own part file through a channel transfer. It
 * returns true once the transfer call completes, and false after logging an IOException.
 */
package com.fenvitor.transport.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSpliter {
    private static final Logger log = LoggerFactory.getLogger(FileSpliter.class);

    private FileSpliter() {

    }

    public static boolean split(String uploadFile, long offset, long size, File partFile) {
        partFile.getParentFile().mkdirs();
        partFile.delete();
        try (RandomAccessFile in = new RandomAccessFile(uploadFile, "r");
             FileChannel inChannel = in.getChannel();
             FileOutputStream fs = new FileOutputStream(partFile);
             FileChannel outChannel = fs.getChannel();
        ) {
            // If offset lies past the end of the source, no bytes are transferred, so the part
            // file is left empty and true is still returned.
            inChannel.transferTo(offset, size, outChannel);
            return true;
        } catch (IOException e) {
            log.error("FileSpliter error file:[{}] offset:[{}] size:[{}]", uploadFile, offset, size, e);
        }
        return false;
    }
}
