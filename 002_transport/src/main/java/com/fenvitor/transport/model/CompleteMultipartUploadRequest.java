package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Asks the server to join the total parts of an upload into the file.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class CompleteMultipartUploadRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/multipart/complete";

    private String uploadID;
    private Integer total;

    public CompleteMultipartUploadRequest() {
        super(RESOURCE_PATH);
    }

    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("uploadID", this.uploadID);
        body.put("total", this.total);
        return body;
    }
}
