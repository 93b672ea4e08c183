package com.fenvitor.transport.event;

/**
 * Receives the progress events of one transfer.
 */
public interface ProgressListener {
    void progressChanged(ProgressEvent progressEvent);

    /** True once the transfer completed or failed. */
    boolean isComplete();

    ProgressModel progress();
}
