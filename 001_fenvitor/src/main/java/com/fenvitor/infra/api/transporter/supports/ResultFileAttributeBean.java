package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Attributes of one result file; preSignedUrl is null when the file no longer exists.
 */
@Data
public class ResultFileAttributeBean {
    private String name;
    private String path;
    private Long size;
    private Integer resultType;
    private Integer storage;
    private Integer isDownload;
    private String preSignedUrl;
    private Long groupId;
    private Long jobId;
}
