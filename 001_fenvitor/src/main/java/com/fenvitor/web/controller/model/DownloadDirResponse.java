/*
 * Returns download directory settings; downloadRule starts as a fresh DownloadRule, so it is
 * non-null unless a setter replaces it.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "下载路径参数返回实体")
public class DownloadDirResponse {
    @Schema(description = "下载目录")
    private String downloadRoot;
    @Schema(description = "下载规则")
    private DownloadRule downloadRule = new DownloadRule();
    @Schema(description = "下载根目录")
    private String root;
}
