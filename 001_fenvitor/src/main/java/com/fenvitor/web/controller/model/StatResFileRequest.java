/*
 * Asks for a file's attributes by id, type, name and farm; no field is validated, so any of them
 * may be null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "文件属性请求实体")
public class StatResFileRequest {

    @Schema(description = "文件ID")
    private Integer id;

    @Schema(description = "文件类型")
    private String type;

    @Schema(description = "文件名称")
    private String name;

    @Schema(description = "农场id")
    private Integer farmId;

}
