/*
 * One upload task row of the transfer list, with stage, state and error codes, file counts, byte
 * sizes and the shared progress view.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 上传任务列表模型
 */
@Data
@Schema(name = "上传任务")
public class UploadTaskModel {

    @Schema(description = "任务id")
    private String id;

    @Schema(description = "任务名称")
    private String name;

    /**
     * A Long; larger values upload first, matching PriorityUploadTaskRequest.
     */
    @Schema(description = "优先级")
    private Long priority;

    /**
     * DownloadManagerImpl uses the same pair of stage values, 1 to scan and 4 to transfer.
     */
    @Schema(description = "阶段 1：扫描 4：上传")
    private Integer stage;

    @Schema(description = "状态")
    private Integer state;

    @Schema(description = "状态描述")
    private String stateText;

    @Schema(description = "错误码")
    private Integer error;

    @Schema(description = "错误描述")
    private String errorText;

    /**
     * Counts are Integer while sizes are Long, so byte totals above Integer's 2,147,483,647 (about
     * 2 GB) still fit.
     */
    @Schema(description = "已完成文件数")
    private Integer completeNumber;

    @Schema(description = "文件总数")
    private Integer totalNumber;

    @Schema(description = "已完成大小")
    private Long completeSize;

    @Schema(description = "文件总大小")
    private Long totalSize;

    @Schema(description = "进度")
    private UploadFileModel.Progress progress;

}
