/*
 * Carries the list of file entries to delete, together with a farm id and an auth token; Lombok
 * generates the accessors.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.transport.model.FileMode;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

@Data
@Schema(name = "创建文件夹请求实体")
public class DeleteResFileRequest {
    @Schema(description = "文件列表")
    List<FileMode> fileModeList;
    @Schema(name = "农场id")
    private Integer farmId;
    @Schema(name = "authToken")
    private String authToken;

}
