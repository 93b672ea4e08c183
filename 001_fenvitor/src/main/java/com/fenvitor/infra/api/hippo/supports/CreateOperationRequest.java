package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Request body of HippoApi, filled by ResolveTaskManagerImpl.
 */
@Data
public class CreateOperationRequest {
    private Long groupId;
    private Long jobId;
    private Integer type;
    private String detail;
}
