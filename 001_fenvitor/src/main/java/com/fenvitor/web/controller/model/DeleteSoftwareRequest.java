/*
 * Body naming one software entry to delete by id; a blank id fails validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "删除软件请求实体")
public class DeleteSoftwareRequest {

    @Schema(description = "软件id")
    @NotBlank
    private String id;
}
