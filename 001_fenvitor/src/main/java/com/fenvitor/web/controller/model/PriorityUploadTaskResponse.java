/*
 * Reply to an upload priority change, giving the task id and its priority afterwards.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "调整上传任务优先级返回实体")
public class PriorityUploadTaskResponse {

    @Schema(description = "任务id")
    private String id;

    @Schema(description = "调整后的优先级")
    private Long priority;

}
