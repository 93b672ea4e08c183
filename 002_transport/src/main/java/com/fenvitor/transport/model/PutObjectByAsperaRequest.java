/*
 * Asks the server to store, at path, a file already placed at tmpPath, passing its hash, size,
 * modify time and channel in the body.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stores at path the file that Aspera already copied to tmpPath on the server.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class PutObjectByAsperaRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/aspera";

    private String path;
    private String tmpPath;
    private String hash;
    private String hashType;
    private String channel;
    private Long modifyTimeMillis;
    private Long size;

    public PutObjectByAsperaRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * Each of the seven fields is put under its own name even when null. The map is rebuilt on
     * every call, so later changes to the fields show up in the next call.
     */
    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("path", this.path);
        body.put("tmpPath", this.tmpPath);
        body.put("hash", this.hash);
        body.put("hashType", this.hashType);
        body.put("channel", this.channel);
        body.put("modifyTimeMillis", this.modifyTimeMillis);
        body.put("size", this.size);
        return body;
    }
}
