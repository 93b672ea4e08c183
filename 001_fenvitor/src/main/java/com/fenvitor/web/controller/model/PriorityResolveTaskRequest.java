/*
 * Sets the priority of one resolve task, where smaller values run first, the opposite of upload
 * and download priority.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "调整解析优先级请求实体")
public class PriorityResolveTaskRequest {

    @Schema(description = "解析任务id")
    @NotBlank
    private String id;

    @Schema(description = "优先级，越小越先解析")
    @NotNull
    private Long priority;
}
