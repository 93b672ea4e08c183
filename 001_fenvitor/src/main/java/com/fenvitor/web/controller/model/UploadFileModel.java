/*
 * One file of an upload task as shown to the client, with state and error codes, their texts, and
 * a nested progress view that task and download-file models reuse.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 上传文件模型
 */
@Data
@Schema(name = "上传文件")
public class UploadFileModel {

    @Schema(description = "文件id")
    private String id;

    @Schema(description = "任务id")
    private String taskId;

    @Schema(description = "文件路径")
    private String filePath;

    @Schema(description = "文件大小")
    private Long size;

    @Schema(description = "状态")
    private Integer state;

    @Schema(description = "状态描述")
    private String stateText;

    @Schema(description = "错误码")
    private Integer error;

    @Schema(description = "错误描述")
    private String errorText;

    /**
     * The same Progress type is used by FindSonResponse and UploadTaskModel, so a change here
     * reaches all three.
     */
    @Schema(description = "进度")
    private Progress progress;

    /**
     * 进度，也用于任务和下载文件
     */
    @Data
    public static class Progress {

        /**
         * A whole-number percentage rather than a fraction.
         */
        @Schema(description = "百分比 0-100")
        private Integer progress;

        @Schema(description = "进度描述，如 1.00MB/2.00MB")
        private String progressText;

        /**
         * Arrives as display text, like progressText, not as a number.
         */
        @Schema(description = "速度")
        private String speed;
    }

}
