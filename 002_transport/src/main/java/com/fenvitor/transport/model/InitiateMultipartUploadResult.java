package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The result of initiating a multipart upload, which contains the upload ID for multipart uploads.
 */
@Data
public class InitiateMultipartUploadResult {

    /**
     * Upload ID for the started multipart upload; null until set.
     */
    private String uploadID;

}
