/*
 * Request body for making a folder with the given name under parent folder id on one farm.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "创建文件夹请求实体")
public class CreateFolderRequest {

    @Schema(description = "上级目录ID")
    @NotNull
    private Integer id;

    @Schema(description = "文件夹名称")
    @NotBlank
    private String name;

    @Schema(description = "农场id")
    @NotNull
    private Integer farmId;

    /**
     * This is the only field without a constraint, so it may be null or absent.
     */
    @Schema(description = "authToken")
    private String authToken;

}
