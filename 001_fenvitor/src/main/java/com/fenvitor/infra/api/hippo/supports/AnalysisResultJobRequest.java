package com.fenvitor.infra.api.hippo.supports;

import java.util.Map;

import lombok.Data;

/**
 * Request body of HippoApi, filled by ResolveTaskManagerImpl.
 */
@Data
public class AnalysisResultJobRequest {
    private Long id;
    private Long groupId;
    private Map<String, Object> model;
}
