/*
 * Request body with a single download path rule string; Lombok supplies its accessors.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(name = "配置全局参数请求实体")
public class DownloadRule {

    @Schema(description = "下载规则")
    private String pathRule;
}
