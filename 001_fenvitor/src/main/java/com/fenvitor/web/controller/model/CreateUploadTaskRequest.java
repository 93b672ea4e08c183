/*
 * Body for creating an upload task; the caller supplies the task id itself, together with the
 * upload target and the farm.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "创建上传任务请求实体")
public class CreateUploadTaskRequest {

    @Schema(description = "任务id")
    @NotBlank
    private String id;

    /**
     * Optional, with no constraint, so it may be null.
     */
    @Schema(description = "任务名称")
    private String name;

    @Schema(description = "上传目标")
    @NotBlank
    private String target;

    @Schema(description = "农场id")
    @NotNull
    private Integer farm;

    /**
     * Optional like name; only id, target and farm are validated.
     */
    @Schema(description = "用户id")
    private String user;

}
