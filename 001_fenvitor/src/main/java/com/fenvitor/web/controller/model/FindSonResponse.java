/*
 * One file of a transfer task as shown in its file list; DownloadManagerImpl.downloadFiles fills
 * it from the net-disk mapping, then overwrites parentId with the task id and, for state 314, sets
 * completeSize to totalSize.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 任务下的文件
 */
@Data
@Schema(name = "任务文件返回实体")
public class FindSonResponse {

    @Schema(description = "文件id")
    private String id;

    @Schema(description = "任务id")
    private String parentId;

    @Schema(description = "文件路径")
    private String filePath;

    @Schema(description = "hash")
    private String hash;

    /**
     * An Integer, unlike the Long sizes below.
     */
    @Schema(description = "修改时间")
    private Integer modTime;

    @Schema(description = "状态")
    private Integer state;

    @Schema(description = "状态描述")
    private String stateText;

    @Schema(description = "错误码")
    private Integer error;

    @Schema(description = "错误描述")
    private String errorText;

    /**
     * For a finished download file this ends equal to totalSize, as set in downloadFiles.
     */
    @Schema(description = "已完成大小")
    private Long completeSize;

    @Schema(description = "文件大小")
    private Long totalSize;

    /**
     * Shares the progress shape of upload files and upload tasks.
     */
    @Schema(description = "进度")
    private UploadFileModel.Progress progress;

    private String netId;

    private String netKey;

    @Schema(description = "优先级")
    private Integer priority;

}
