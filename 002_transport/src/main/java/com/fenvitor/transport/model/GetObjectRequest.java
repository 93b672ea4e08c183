package com.fenvitor.transport.model;

import java.net.URL;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 获取文件请求
 *
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class GetObjectRequest extends GenericRequest {

    /**
     * Shares the resource/file prefix with the delete and exists paths.
     */
    final static String RESOURCE_PATH = "resource/file";

    /**
     * The range of bytes of the object's data to be returned for this GetObjectRequest.
     */
    private long[]                       range;

    /**
     * Response header override values to return in the HTTP response for this GET operation.
     */
    private ResponseHeaderOverrides      responseHeaders = null;

    /**
     * absoluteUrl stays null and trafficLimit stays 0 unless set by the caller.
     */
    private URL                          absoluteUrl     = null;

    /* 限流参数 */
    private int                          trafficLimit;

    /**
     * 获取文件
     */
    public GetObjectRequest() {
        super(RESOURCE_PATH);
    }
}
