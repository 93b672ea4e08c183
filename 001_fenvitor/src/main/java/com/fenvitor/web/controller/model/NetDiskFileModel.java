/*
 * One net-disk entry as listed to the client, with its size, number, and job and task-group ids.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 网盘文件
 */
@Data
@Schema(name = "网盘文件")
public class NetDiskFileModel {

    @Schema(description = "文件id")
    private String id;

    @Schema(description = "名称")
    private String label;

    /**
     * A Long, while id is a String.
     */
    @Schema(description = "上级目录id")
    private Long parentId;

    @Schema(description = "类型")
    private Integer type;

    @Schema(description = "大小")
    private Long size;

    @Schema(description = "编号")
    private String num;

    /**
     * Kept as formatted text in the yyyy-MM-dd HH:mm:ss pattern, not as a timestamp.
     */
    @Schema(description = "修改时间 yyyy-MM-dd HH:mm:ss")
    private String modtime;

    /**
     * job and group are text here, while SubmitResolveTaskResponse carries the same kinds of id as
     * Long.
     */
    @Schema(description = "作业id")
    private String job;

    @Schema(description = "任务组id")
    private String group;

    @Schema(description = "结果文件类型")
    private String fileType;

}
