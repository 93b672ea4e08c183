package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Request body of HippoApi, filled by ResolveTaskManagerImpl.
 */
@Data
public class SubmitJobRequest {
    private Long id;
    private Integer pauseAfterUpload;
    private Integer blockType;
    private Integer blockCount;
    private Integer uploadMode;
    private Integer keyFramesStrategy;
}
