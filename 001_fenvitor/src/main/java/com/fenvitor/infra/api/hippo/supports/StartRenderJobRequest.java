/*
 * Holds a job id with an instance limit and a priority level.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

@Data
public class StartRenderJobRequest {

    private Long id;
    private Integer maxInstance;
    private Integer priorityLevel;
}
