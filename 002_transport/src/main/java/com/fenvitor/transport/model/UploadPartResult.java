package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Number and size of a part the server stored.
 */
@Data
public class UploadPartResult {
    private int partNumber;
    private long partSize;
}
