package com.fenvitor.transport.model;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Sends a whole file as the request body; its attributes travel in X- headers.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class PutObjectRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file";

    private File file;

    public PutObjectRequest(File file) {
        super(RESOURCE_PATH);
        this.file = file;
    }
}
