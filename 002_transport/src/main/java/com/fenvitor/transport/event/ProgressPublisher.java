/*
 * Static factories for each event kind, all passing through publish. The upload and download
 * operations and ProgressInputStream report progress through these helpers, so a listener's
 * failure stays contained here.
 */
package com.fenvitor.transport.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends events to a listener. A null listener is skipped, and a listener that throws is logged
 * and does not break the transfer.
 */
public class ProgressPublisher {
    private static final Logger log = LoggerFactory.getLogger(ProgressPublisher.class);

    private ProgressPublisher() {
    }

    public static void publishProgress(ProgressListener listener, ProgressEventType eventType) {
        // Kinds without a byte count are sent with 0 bytes.
        publish(listener, new ProgressEvent(eventType, 0));
    }

    public static void publishRequestContentLength(ProgressListener listener, long bytes) {
        publish(listener, new ProgressEvent(ProgressEventType.REQUEST_CONTENT_LENGTH_EVENT, bytes));
    }

    public static void publishRequestBytesTransferred(ProgressListener listener, long bytes) {
        publish(listener, new ProgressEvent(ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT, bytes));
    }

    public static void publishResponseContentLength(ProgressListener listener, long bytes) {
        publish(listener, new ProgressEvent(ProgressEventType.RESPONSE_CONTENT_LENGTH_EVENT, bytes));
    }

    public static void publishResponseBytesTransferred(ProgressListener listener, long bytes) {
        publish(listener, new ProgressEvent(ProgressEventType.RESPONSE_BYTE_TRANSFER_EVENT, bytes));
    }

    private static void publish(ProgressListener listener, ProgressEvent event) {
        if (listener == null) {
            return;
        }
        try {
            listener.progressChanged(event);
        } catch (Exception e) {
            log.warn("progress listener failed on {}", event, e);
        }
    }
}
