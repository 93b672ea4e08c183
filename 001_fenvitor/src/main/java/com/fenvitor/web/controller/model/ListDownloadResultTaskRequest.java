/*
 * Filter and paging for the result-download task list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "下载任务列表请求实体")
public class ListDownloadResultTaskRequest {

    @Schema(description = "搜索内容，SS开头按订单号，否则按名称")
    private String searchText;

    /**
     * No constraint, so a null or empty list is allowed; the listed rows report state after
     * DownloadResultFileUtils.transferState, not these raw codes.
     */
    @Schema(description = "状态 1：排队中 2：已停止 3：已开始 4：待重试 5：成功 6：失败")
    private List<Integer> state;

    @Schema(description = "页码")
    @NotNull
    @Min(1)
    private Integer page;

    @Schema(description = "每页条数")
    @NotNull
    @Min(1)
    private Integer pageSize;
}
