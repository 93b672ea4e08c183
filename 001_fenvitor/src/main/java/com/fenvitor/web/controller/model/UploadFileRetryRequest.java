/*
 * Retries the failed files of one upload task; like the abort request, it takes Integer file ids
 * and needs a non-blank task id and a non-empty list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "失败文件重试请求实体")
public class UploadFileRetryRequest {

    @Schema(description = "任务id")
    @NotBlank
    private String taskId;

    @Schema(description = "文件id列表")
    @NotEmpty
    private List<Integer> ids;

}
