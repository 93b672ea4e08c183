/*
 * Describes a new multipart upload and sends it to the initiate path. toBody() copies every field
 * into a map under the same name.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Starts a multipart upload of the file at path, described by its size, hash and modify time.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class InitiateMultipartUploadRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/multipart/initiate";

    private String path;
    private Long size;
    private Long partSize;
    private Integer total;
    private String hash;
    private String hashType;
    private Long modifyTimeMillis;
    private String channel;
    private String num;

    public InitiateMultipartUploadRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * All nine keys are always present in the returned map. Unset fields appear as null values
     * rather than being left out.
     */
    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("path", this.path);
        body.put("size", this.size);
        body.put("partSize", this.partSize);
        body.put("total", this.total);
        body.put("hash", this.hash);
        body.put("hashType", this.hashType);
        body.put("modifyTimeMillis", this.modifyTimeMillis);
        body.put("channel", this.channel);
        body.put("num", this.num);
        return body;
    }
}
