/*
 * Reply to creating an upload task: the task id and a state, where 99 reports that the task
 * already exists.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "创建上传任务返回实体")
public class CreateUploadTaskResponse {

    @Schema(description = "任务id")
    private String id;

    @Schema(description = "任务状态 99：任务已存在")
    private Integer state;

}
