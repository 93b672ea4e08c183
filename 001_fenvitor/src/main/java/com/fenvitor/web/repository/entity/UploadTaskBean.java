/*
 * Maps one upload task row: its file counts and byte totals, the hash algorithm chosen, the stage
 * and state codes, the file-list target, and a time column for each phase from creation to
 * archive. Lombok's @Data supplies the getters and setters that MyBatis-Plus uses to read and
 * write each column named in @TableField.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * Rows map to upload_task; id uses IdType.INPUT, so the caller sets it before insert.
 */
@Data
@TableName("upload_task")
public class UploadTaskBean {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("name")
    private String name;

    @TableField("remark")
    private String remark;

    /**
     * 总个数
     */
    @TableField("total_count")
    private Integer totalCount;

    /**
     * 已完成的个数
     */
    @TableField("count")
    private Integer count;

    /**
     * Byte totals are Long, unlike the Integer file counts, so a task's sizes can go past the int
     * range.
     */
    @TableField("total_size")
    private Long totalSize;

    @TableField("size")
    private Long size;

    /**
     * 1-simple hash, 2-MD5
     */
    @TableField("hash_algorithm")
    private Integer hashAlgorithm;

    /**
     * 阶段：1-扫描，4-上传
     */
    @TableField("stage")
    private Integer stage;

    /**
     * 状态： 1-排队中，2-已停止，3-已开始，4-已取消，5-任务成功，6-任务失败
     */
    @TableField("state")
    private Integer state;

    /**
     * 上传目标：文件列表所在的文件
     */
    @TableField("target")
    private String target;

    @TableField("priority")
    private Long priority;

    /**
     * Boxed types let each time column stay null until the code sets it.
     */
    @TableField("create_time")
    private Long createTime;

    @TableField("scan_start_time")
    private Long scanStartTime;

    @TableField("scan_end_time")
    private Long scanEndTime;

    @TableField("analysis_end_time")
    private Long analysisEndTime;

    @TableField("upload_start_time")
    private Long uploadStartTime;

    @TableField("upload_end_time")
    private Long uploadEndTime;

    @TableField("archive_time")
    private Long archiveTime;

    @TableField("farm")
    private Integer farm;

    @TableField("user")
    private String user;
}
