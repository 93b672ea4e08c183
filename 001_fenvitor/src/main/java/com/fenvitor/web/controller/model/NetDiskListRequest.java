/*
 * Request for one net-disk directory listing under a parent id and farm.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 网盘目录列表请求
 **/
@Schema(name = "网盘列表请求实体")
@Data
public class NetDiskListRequest {

    @Schema(name = "上级目录ID")
    private Integer id;

    /**
     * Primitive boolean, so it defaults to false when omitted, while the Integer fields stay null.
     */
    @Schema(name = "是否结果文件")
    private boolean result;

    @Schema(name = "农场id")
    private Integer farmId;

    @Schema(name = "authToken")
    private String authToken;

    // 云盘地址
    private String assetRoot;

}
