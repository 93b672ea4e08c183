/*
 * Maps one row of net_disk_task through MyBatis-Plus: a transfer task's farm, remote and local
 * locations, its done and total counts and sizes, its stage, state and timestamps. The three
 * boolean helpers read remoteId, fileClassify and state.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.Constants.FileClassify;
import lombok.Data;

import java.util.Objects;

/**
 * Rows map to net_disk_task; remote_id 0 marks an upload task, any other value a download of that
 * remote file or directory.
 */
@Data
@TableName("net_disk_task")
public class NetDiskTaskBean {

    /**
     * IdType.INPUT means the id is not generated, so it must be set before the row is inserted.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("farm_id")
    private Integer farmId;

    @TableField("farm_name")
    private String farmName;

    /**
     * 1-文件，2-目录
     */
    @TableField("file_type")
    private Integer fileType;

    /**
     * 1-结果文件，4-资源文件
     */
    @TableField("file_classify")
    private Integer fileClassify;

    @TableField("remote_id")
    private Long remoteId;

    @TableField("remote_path")
    private String remotePath;

    @TableField("local_path")
    private String localPath;

    @TableField("user")
    private String user;

    @TableField("domain")
    private String domain;

    /**
     * Totals for the whole task. The count and size fields below hold the part already done, so 3
     * of 10 files gives count 3 and totalCount 10.
     */
    @TableField("total_count")
    private Integer totalCount;

    @TableField("total_size")
    private Long totalSize;

    @TableField("count")
    private Integer count;

    @TableField("size")
    private Long size;

    /**
     * 阶段：1-扫描，2-传输
     */
    @TableField("stage")
    private Integer stage;

    /**
     * 状态： 1-排队中，2-已停止，3-已开始，4-已删除，5-任务成功，6-任务失败
     */
    @TableField("state")
    private Integer state;

    @TableField("create_time")
    private Long createTime;

    @TableField("scan_start_time")
    private Long scanStartTime;

    @TableField("scan_end_time")
    private Long scanEndTime;

    @TableField("start_time")
    private Long startTime;

    @TableField("end_time")
    private Long endTime;

    @TableField("archive_time")
    private Long archiveTime;

    @TableField("remark")
    private String remark;

    /**
     * A null remoteId does not equal 0L, so a row without one counts as a download.
     */
    public boolean isDownloadTask() {
        return !Objects.equals(remoteId, 0L);
    }

    public boolean isResultTask() {
        return Objects.equals(fileClassify, FileClassify.RESULT_FILE);
    }

    public boolean isSuccess() {
        // Only state 5 counts as success; a null state gives false.
        return Objects.equals(state, 5);
    }
}
