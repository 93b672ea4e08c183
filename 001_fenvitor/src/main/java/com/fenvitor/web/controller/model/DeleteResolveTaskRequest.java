/*
 * Body naming one resolve task to delete; @NotBlank rejects a null, empty or whitespace-only id.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "删除解析请求实体")
public class DeleteResolveTaskRequest {

    @Schema(description = "解析任务id")
    @NotBlank
    private String id;
}
