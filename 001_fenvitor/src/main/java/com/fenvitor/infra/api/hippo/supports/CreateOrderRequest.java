package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Request body of HippoApi, filled by ResolveTaskManagerImpl.
 */
@Data
public class CreateOrderRequest {
    private String taskId;
    private String taskName;
    private Integer softwareType;
    private Integer resourceId;
    private Integer gpu;
}
