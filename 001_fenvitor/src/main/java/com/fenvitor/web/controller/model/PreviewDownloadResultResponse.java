/*
 * One previewable downloaded file; DownloadManagerImpl.preview sorts the list by frame, with
 * frameless entries last, then by name.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "预览返回实体")
public class PreviewDownloadResultResponse {

    @Schema(description = "文件id")
    private Long id;

    @Schema(description = "文件名")
    private String name;

    /**
     * Resolved inside the folder of the file's job group, the same way the download placed it.
     */
    @Schema(description = "本地路径")
    private String path;

    /**
     * The trailing digits of the file's base name, or null when it ends in none.
     */
    @Schema(description = "帧号")
    private Integer frame;

    @Schema(description = "大小")
    private Long size;

    @Schema(description = "类型")
    private Integer type;
}
