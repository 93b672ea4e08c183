/*
 * Describes the request body for submitting a resolve task. Lombok @Data generates the accessors,
 * equals, hashCode and toString. The Jakarta Validation annotations bound each field, and @Schema
 * gives the OpenAPI description.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Schema(name = "提交解析任务请求实体")
public class SubmitResolveTaskRequest {
    private static final Logger log = LoggerFactory.getLogger(SubmitResolveTaskRequest.class);

    @Schema(description = "ID")
    @NotBlank
    private String id;

    @Schema(description = "上传完成后暂停渲染 0：否 1：是")
    @NotNull
    @Min(0)
    @Max(1)
    private Integer pauseAfterUpload;

    @Schema(description = "分块类型 null: 不启用分块 0: 优先帧分块 1: 全局分块")
    @Min(0)
    @Max(1)
    private Integer blockType;

    /**
     * blockCount has no constraint, so null, zero or negative counts pass validation.
     */
    @Schema(description = "分块数-启用分块才生效")
    private Integer blockCount;

    @Schema(description = "上传模式 0:完整文件,1:只上传主文件")
    @NotNull
    @Min(0)
    @Max(1)
    private Integer uploadMode;

    @Schema(description = "优先帧渲染完普通帧策略 1：全速 2：手动")
    @NotNull
    @Min(1)
    @Max(2)
    private Integer keyFramesStrategy;

    @Schema(description = "参数模型")
    @NotEmpty
    private Map<String, Object> model;

}
