/*
 * Asks for the files of one upload task by its id, which must not be blank.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "上传文件列表请求实体")
public class UploadFileListRequest {

    @Schema(description = "任务id")
    @NotBlank
    private String taskId;

}
