/*
 * Selects the downloaded files of one task for preview; with frames set,
 * DownloadManagerImpl.preview drops every file whose name ends in no frame number.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "预览请求实体")
public class PreviewDownloadResultRequest {

    @Schema(description = "下载任务id")
    @NotBlank
    private String taskId;

    @Schema(description = "帧范围，如 1-10,12，为空时不过滤")
    private String frames;
}
