package com.fenvitor.transport.model;

import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;

import java.io.InputStream;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One part (1-based partNumber) of a multipart upload, read from inputStream.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class UploadPartRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/multipart/part";

    private String uploadId;
    private int partNumber;
    private long partSize = -1;
    private InputStream inputStream;
    private String md5Digest;
    private boolean useChunkEncoding;

    public UploadPartRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * The part's bytes: at most partSize of inputStream, or all of it when partSize is unset.
     */
    public InputStream buildPartialStream() {
        return partSize < 0 ? inputStream : new FixedLengthInputStream(inputStream, partSize);
    }
}
