/*
 * Sets the priority of one upload task; larger values upload first, and any Long, negative ones
 * included, passes validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "调整上传任务优先级请求实体")
public class PriorityUploadTaskRequest {

    @Schema(description = "任务id")
    @NotBlank
    private String id;

    @Schema(description = "优先级，越大越先上传")
    @NotNull
    private Long priority;

}
