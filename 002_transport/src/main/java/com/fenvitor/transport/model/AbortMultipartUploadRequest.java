/*
 * A request bound to the multipart abort path whose body names the upload to drop.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Drops a multipart upload and the parts the server holds for it.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class AbortMultipartUploadRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/multipart/abort";

    private String uploadId;

    public AbortMultipartUploadRequest() {
        super(RESOURCE_PATH);
    }

    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        // The field is uploadId but the body key is "uploadID". A null id is still put into the
        // map.
        body.put("uploadID", this.uploadId);
        return body;
    }
}
