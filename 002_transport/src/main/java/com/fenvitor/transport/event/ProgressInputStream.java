/*
 * Wraps a response body so that each read returning data reports its byte count as a response-byte
 * event to the listener. The first end-of-stream result calls the onEOF hook, and the eof flag
 * keeps later end-of-stream reads from calling it again. onEOF does nothing here, so a subclass
 * can override it to act when the body has been fully read.
 */
package com.fenvitor.transport.event;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Publishes the bytes read from a response body to the listener, and calls onEOF once when the
 * end is reached.
 */
public class ProgressInputStream extends FilterInputStream {
    private final ProgressListener listener;
    private boolean eof;

    public ProgressInputStream(InputStream in, ProgressListener listener) {
        super(in);
        this.listener = listener;
    }

    public ProgressListener getListener() {
        return listener;
    }

    protected void onEOF() {
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b == -1) {
            eof();
        } else {
            ProgressPublisher.publishResponseBytesTransferred(listener, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n == -1) {
            eof();
        } else if (n > 0) {
            ProgressPublisher.publishResponseBytesTransferred(listener, n);
        }
        return n;
    }

    private void eof() {
        if (!eof) {
            eof = true;
            onEOF();
        }
    }
}
