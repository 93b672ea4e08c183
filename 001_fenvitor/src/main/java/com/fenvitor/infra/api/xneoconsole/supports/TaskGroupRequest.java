/*
 * Carries a task id and a software type code for a task group request.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import lombok.Data;

@Data
public class TaskGroupRequest {
    private String taskId;
    private Integer softwareType;
}
