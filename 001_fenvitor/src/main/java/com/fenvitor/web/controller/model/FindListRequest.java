/*
 * Paging request for the transfer list; page and pageSize must be present, but unlike the
 * @Min-checked list requests, any number passes, zero included.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "网盘传输列表请求实体")
public class FindListRequest {

    @Schema(description = "页码")
    @NotNull
    private Integer page;

    @Schema(description = "每页条数")
    @NotNull
    private Integer pageSize;

}
