/*
 * Body for adding a software entry: a name, an install folder and a type code, all three required
 * once bean validation runs.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "新增软件请求实体")
public class CreateSoftwareRequest {

    @Schema(description = "软件名称")
    @NotBlank
    private String softwareName;

    @Schema(description = "软件安装目录")
    @NotBlank
    private String softwarePath;

    @Schema(description = "软件类型 1：maya 2：max 4：c4d 11：blender")
    @NotNull
    private Integer softwareType;
}
