/*
 * Body for pausing single files in the transfer list, upload or download files by type.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "网盘文件暂停请求实体")
public class PauseUploadFileRequest {

    /**
     * Only meaningful for upload files, and without a constraint, so it may be null whatever the
     * type.
     */
    @Schema(description = "任务id（上传文件必填）")
    private String taskId;

    @Schema(description = "文件类型 1：上传文件 其它：下载文件")
    @NotNull
    private Integer type;

    @Schema(description = "文件id列表")
    @NotEmpty
    private List<String> ids;

}
