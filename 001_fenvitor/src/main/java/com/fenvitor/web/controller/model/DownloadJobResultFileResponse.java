/*
 * Reply to starting a result download; DownloadManagerImpl.download sets id to the new download
 * task's id.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "大任务下载结果文件返回实体")
public class DownloadJobResultFileResponse {

    @Schema(description = "下载任务id")
    private String id;
}
