package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Outcome of downloadFile. errorCode is "paused" when the download was paused or stopped, the
 * server's code when it refused, otherwise a transport error code.
 */
@Data
public class DownloadFileResult {
    public static final String PAUSED = "paused";

    private boolean successful;
    private String errorCode;
    private String errorMessage;
}
