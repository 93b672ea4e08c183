/*
 * Body naming one resolve task to run again; its id must not be blank.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "重新解析请求实体")
public class RetryResolveTaskRequest {

    @Schema(description = "解析任务id")
    @NotBlank
    private String id;
}
