/*
 * Ids of result-download tasks to resume; after the service update, DownloadManagerImpl.resume
 * requeues each task whose state is 1.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "继续下载任务请求实体")
public class ResumeDownloadResultTaskRequest {

    @Schema(description = "下载任务id列表")
    @NotEmpty
    private List<String> ids;
}
