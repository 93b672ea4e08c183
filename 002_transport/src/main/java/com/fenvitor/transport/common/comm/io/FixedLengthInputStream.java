/*
 * Caps how many bytes a reader can take from another stream and counts them in remaining. mark and
 * reset save and restore that count together with the wrapped stream's position, so a rewind also
 * gives back the bytes already consumed.
 */
package com.fenvitor.transport.common.comm.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most length bytes of the wrapped stream. Mark/reset follow the wrapped stream.
 */
public class FixedLengthInputStream extends FilterInputStream {
    private final long length;
    private long remaining;
    private long markedRemaining;

    public FixedLengthInputStream(InputStream in, long length) {
        super(in);
        if (in == null || length < 0) {
            throw new IllegalArgumentException("a stream and a non-negative length are required");
        }
        this.length = length;
        this.remaining = length;
        this.markedRemaining = length;
    }

    public long getLength() {
        return length;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // The read is shrunk to what is left, so the wrapped stream is never read past the limit.
        // Example: with length 10, a 64-byte read asks for 10 bytes, and the next read returns -1.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        // Saving remaining with the mark keeps the limit correct after reset.
        markedRemaining = remaining;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        remaining = markedRemaining;
    }
}
