package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Headers a download asks the server to answer with, sent as response-* query parameters.
 */
@Data
public class ResponseHeaderOverrides {
    private String contentType;
    private String contentDisposition;
}
