/*
 * Names one file and its task; DownloadManagerImpl.previewThumbnail answers 404 unless the file
 * belongs to that task and is in state 200.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "预览缩略图请求实体")
public class PreviewThumbnailRequest {

    @Schema(description = "文件id")
    @NotNull
    private Long id;

    @Schema(description = "下载任务id")
    @NotBlank
    private String taskId;
}
