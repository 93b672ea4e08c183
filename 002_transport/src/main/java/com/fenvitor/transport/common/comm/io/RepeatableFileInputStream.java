/*
 * Wraps a FileInputStream and passes reads straight through, adding mark/reset built on the file
 * channel's position. Because the position is saved rather than a buffer, readlimit is ignored and
 * ServiceClient's mark(Integer.MAX_VALUE) costs no memory.
 */
package com.fenvitor.transport.common.comm.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file and supports mark/reset at any distance by moving the file position, so a request
 * body can be sent again without buffering it.
 */
public class RepeatableFileInputStream extends InputStream {
    private final FileInputStream in;
    /**
     * Starts at 0, so reset without an earlier mark rewinds to the start of the file.
     */
    private long markPosition;

    public RepeatableFileInputStream(File file) throws IOException {
        this.in = new FileInputStream(file);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            // mark cannot throw IOException, so a failure to read the position is wrapped in an
            // unchecked exception.
            markPosition = in.getChannel().position();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        in.getChannel().position(markPosition);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
