/*
 * Ids of whole upload tasks to pause; an empty list fails @NotEmpty.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "网盘任务暂停请求实体")
public class PauseUploadRequest {

    @Schema(description = "任务id列表")
    @NotEmpty
    private List<String> ids;

}
