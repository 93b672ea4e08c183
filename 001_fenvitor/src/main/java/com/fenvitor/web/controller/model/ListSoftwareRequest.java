/*
 * Request body naming which software type to list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 软件查询请求体
 **/
@Schema(name = "软件参数请求实体")
@Data
public class ListSoftwareRequest {

    @Schema(description = "软件类型 1：maya 2：max 4：c4d 11：blender")
    @NotBlank
    private String softwareType;

}
