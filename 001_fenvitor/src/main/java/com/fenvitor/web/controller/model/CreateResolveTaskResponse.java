/*
 * Reply to creating resolve tasks, carrying only how many were created; Lombok's @Data supplies
 * the accessors.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "创建解析任务返回实体")
public class CreateResolveTaskResponse {

    @Schema(description = "创建的解析任务数")
    private Integer count;
}
