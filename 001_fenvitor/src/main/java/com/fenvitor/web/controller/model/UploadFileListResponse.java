/*
 * Wraps the files of one upload task as a list of UploadFileModel.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "上传文件列表返回实体")
public class UploadFileListResponse {

    @Schema(description = "文件列表")
    private List<UploadFileModel> list;

}
