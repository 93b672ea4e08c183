/*
 * Reply to a batch edit of upload tasks, splitting the requested ids into those that succeeded and
 * those that failed.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(name = "编辑上传任务返回实体")
public class EditUploadTaskResponse {

    /**
     * Both lists start empty rather than null, so ids can be added straight away.
     */
    @Schema(description = "操作成功的任务id")
    private List<String> successIds = new ArrayList<>();

    @Schema(description = "操作失败的任务id")
    private List<String> failureIds = new ArrayList<>();

}
