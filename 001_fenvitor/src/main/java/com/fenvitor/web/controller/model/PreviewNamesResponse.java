/*
 * Filled by DownloadManagerImpl.previewNames: one name per frame in ascending frame order, then
 * frameless names alphabetically; frames is empty text when no frame matched.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "缩略图文件名列表返回实体")
public class PreviewNamesResponse {

    @Schema(description = "文件名列表，按帧排序")
    private List<String> names;

    @Schema(description = "已下载的帧，如 1-10,12")
    private String frames;
}
