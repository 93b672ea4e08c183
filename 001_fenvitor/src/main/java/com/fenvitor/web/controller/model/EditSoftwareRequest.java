/*
 * Body for changing a software entry: it inherits the create fields with their constraints and
 * adds the entry's id; equals also compares the inherited fields.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Schema(name = "修改软件请求实体")
public class EditSoftwareRequest extends CreateSoftwareRequest {

    @Schema(description = "软件id")
    @NotBlank
    private String id;
}
