/*
 * Request body holding only the job id, which bean validation rejects when null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "下载路径参数请求实体")
public class DownloadDirRequest {
    @Schema(description = "大任务id")
    @NotNull
    private Long jobId;

}
