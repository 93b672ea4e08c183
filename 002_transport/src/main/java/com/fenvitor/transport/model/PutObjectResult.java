package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The id of the stored file and whether storing it succeeded.
 */
@Data
public class PutObjectResult {
    private String id;
    private Boolean success;
    private String errorMessage;
}
