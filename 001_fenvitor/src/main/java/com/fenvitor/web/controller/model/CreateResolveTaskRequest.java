/*
 * Request body for starting resolve tasks. Validation requires at least one scene, a task id, a
 * software name and a digits-only software type. Two helper methods turn softwareType into an
 * Integer and plugins into JSON text for storage.
 */
package com.fenvitor.web.controller.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenvitor.infra.constant.StaticObjects;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One resolve task is created for each scene; the other fields are shared by all of them.
 */
@Data
@Schema(name = "创建解析任务请求实体")
public class CreateResolveTaskRequest {
    private static final Logger log = LoggerFactory.getLogger(CreateResolveTaskRequest.class);

    @Schema(description = "场景文件路径列表")
    @NotEmpty
    private List<String> scenes;

    @Schema(description = "项目id")
    @NotBlank
    private String taskId;

    @Schema(description = "项目名称")
    private String taskName;

    @Schema(description = "是否gpu渲染 0：否 1：是")
    private Integer gpu;

    @Schema(description = "资源配置id")
    private Integer resourceId;

    @Schema(description = "资源配置名称")
    private String resourceName;

    @Schema(description = "软件id")
    private Integer softwareId;

    @Schema(description = "软件名称")
    @NotBlank
    private String softwareName;

    @Schema(description = "软件类型 1：maya 2：max 4：c4d 11：blender")
    @NotBlank
    @Pattern(regexp = "\\d+")
    private String softwareType;

    @Schema(description = "插件列表 [{name: 'pluginName1', version: 'pluginVersion1'}, ...]")
    private List<Map<String, Object>> plugins;

    /**
     * Integer.valueOf parses the validated text, e.g. "11" gives 11. Digits beyond int range, e.g.
     * "99999999999", still pass the pattern but throw NumberFormatException here.
     */
    public Integer softwareType() {
        return Integer.valueOf(softwareType);
    }

    /**
     * The plugins as the JSON text stored in resolve_task.plugins; no plugins give "[]".
     */
    public String plugins() {
        // Both an absent list and a serialization failure yield "[]", so callers never get null.
        // An empty list also serializes to "[]".
        if (plugins == null) {
            return "[]";
        }
        try {
            // Uses the shared StaticObjects mapper, e.g. a list holding one map of name "a" and
            // version "1" becomes [{"name":"a","version":"1"}].
            return StaticObjects.objectMapper.writeValueAsString(plugins);
        } catch (JsonProcessingException e) {
            // The failure is only logged; the caller receives the empty list text instead of an
            // exception.
            log.error("transfer plugins error", e);
            return "[]";
        }
    }
}
