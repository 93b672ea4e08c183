/*
 * Reply to continuing a resolve task, echoing its id.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "继续解析返回实体")
public class ResumeResolveTaskResponse {

    @Schema(description = "解析任务id")
    private String id;
}
