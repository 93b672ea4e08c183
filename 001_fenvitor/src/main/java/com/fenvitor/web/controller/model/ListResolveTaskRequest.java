/*
 * Paging request for resolve tasks, optionally narrowed to one stage.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "解析任务列表请求实体")
public class ListResolveTaskRequest {

    /**
     * Null selects every stage; no constraint limits it to 1 or 2.
     */
    @Schema(description = "阶段 1：解析 2：上传，为空时查全部")
    private Integer stage;

    @Schema(description = "页码")
    @NotNull
    @Min(1)
    private Integer page;

    @Schema(description = "每页条数")
    @NotNull
    @Min(1)
    private Integer pageSize;
}
