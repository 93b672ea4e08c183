/*
 * Sets one priority on several result-download tasks at once; larger values download first, the
 * reverse of resolve-task priority.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "调整下载任务优先级请求实体")
public class PriorityDownloadResultTaskRequest {

    @Schema(description = "下载任务id列表")
    @NotEmpty
    private List<String> ids;

    @Schema(description = "优先级，越大越先下载")
    @NotNull
    private Long priority;
}
