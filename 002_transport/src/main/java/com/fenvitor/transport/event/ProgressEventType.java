package com.fenvitor.transport.event;

/**
 * Kinds of progress events. The byte events carry a byte count; the others carry none.
 */
public enum ProgressEventType {
    /** Bytes to send; bytes sent. */
    REQUEST_CONTENT_LENGTH_EVENT,
    REQUEST_BYTE_TRANSFER_EVENT,
    /** Bytes to receive; bytes received. */
    RESPONSE_CONTENT_LENGTH_EVENT,
    RESPONSE_BYTE_TRANSFER_EVENT,

    TRANSFER_STARTED_EVENT,
    TRANSFER_COMPLETED_EVENT,
    TRANSFER_FAILED_EVENT,

    TRANSFER_PART_STARTED_EVENT,
    TRANSFER_PART_COMPLETED_EVENT,
    TRANSFER_PART_FAILED_EVENT
}
