package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Upload progress of a job group; times are "yyyy-MM-dd HH:mm:ss" text, endTime only once done.
 */
@Data
public class SyncUploadProgressRequest {
    private Long jobId;
    private Integer type;
    private Long fileSize;
    private Long uploadSize;
    private Integer fileCount;
    private Integer realSpeed;
    private Integer feelSpeed;
    private String startTime;
    private String endTime;
}
