package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Outcome of putObject/uploadFile. state is the server's state of the upload (10/11 and the
 * multipart completion states mean stored), or one of the local states below.
 */
@Data
public class UploadFileResult {
    /** A part could not be sent: upload again later (the checkpoint keeps the parts done). */
    public static final byte STATE_RETRY = -1;
    /** The upload was stopped (runnable cleared): upload again later. */
    public static final byte STATE_STOPPED = 0;
    /** The upload was paused by the user. */
    public static final byte STATE_PAUSED = 2;
    /** The server refused, or the file changed during the upload; see errorMessage. */
    public static final byte STATE_FAILED = 19;

    private String id;
    private Byte state;
    private String errorMessage;
    private String checkpointFile;
}
