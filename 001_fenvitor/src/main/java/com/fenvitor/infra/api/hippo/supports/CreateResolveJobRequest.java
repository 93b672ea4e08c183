/*
 * Holds the order, farm, project, scene name, software and plugin details that together describe
 * one new resolve job.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Request body of HippoApi, filled by ResolveTaskManagerImpl.
 */
@Data
public class CreateResolveJobRequest {
    private Long orderId;
    private Integer farmId;
    private String taskId;
    private String taskName;
    private String name;
    private Integer softwareId;
    private String softwareName;
    private Integer softwareType;
    private String plugins;
}
