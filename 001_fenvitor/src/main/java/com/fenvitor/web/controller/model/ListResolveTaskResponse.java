/*
 * One page of resolve tasks; unlike the download list, it returns the ResolveTaskBean rows
 * themselves rather than a separate view model.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.web.repository.entity.ResolveTaskBean;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "解析任务列表返回实体")
public class ListResolveTaskResponse {

    @Schema(description = "页码")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer pageSize;

    @Schema(description = "总条数")
    private Long total;

    @Schema(description = "列表")
    private List<ResolveTaskBean> list;
}
