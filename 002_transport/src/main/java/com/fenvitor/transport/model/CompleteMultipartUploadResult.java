package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The id of the stored file's upload and the server's state for it.
 */
@Data
public class CompleteMultipartUploadResult {
    private String id;
    private Byte state;
    private String errorMessage;
}
