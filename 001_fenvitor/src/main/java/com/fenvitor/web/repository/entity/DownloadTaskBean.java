/*
 * Holds one row of the download_task table as a mutable record: MyBatis-Plus maps each field to
 * the column named in its annotation, and Lombok's @Data supplies accessors, equals, hashCode and
 * toString. Progress is kept as done-versus-total pairs for file count and byte size, and the
 * helper methods at the end read the numeric stage and state codes documented on those fields.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Objects;

/**
 * Because the id uses IdType.INPUT, MyBatis-Plus does not generate it, so the caller must set id
 * before inserting.
 */
@TableName("download_task")
@Data
public class DownloadTaskBean {

    /**
     * ID
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    /**
     * 任务编号
     */
    @TableField("number")
    private String number;

    /**
     * 名称
     */
    @TableField("name")
    private String name;

    /**
     * 分组
     */
    @TableField("task_group_name")
    private String taskGroupName;

    /**
     * 备注
     */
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
     * 总大小
     */
    @TableField("total_size")
    private Long totalSize;

    /**
     * 已完成的大小
     */
    @TableField("size")
    private Long size;

    /**
     * 优先级
     */
    @TableField("priority")
    private Long priority;

    /**
     * 阶段：0-开始，1-获取文件列表，2-文件准备，3-下载，4-结束
     */
    @TableField("stage")
    private Integer stage;

    /**
     * 状态： 1-排队中，2-已停止，3-已开始，4-待重试，5-任务成功，6-任务失败
     */
    @TableField("state")
    private Integer state;

    /**
     * 创建时间
     */
    @TableField("create_time")
    private Long createTime;

    /**
     * 下载目标，任务组或者任务
     */
    @TableField("target")
    private String target;

    /**
     * 扫描开始时间
     */
    @TableField("scan_start_time")
    private Long scanStartTime;

    /**
     * 扫描结束时间
     */
    @TableField("scan_end_time")
    private Long scanEndTime;

    @TableField("download_start_time")
    private Long downloadStartTime;

    @TableField("download_end_time")
    private Long downloadEndTime;

    /**
     * farm
     */
    @TableField("farm")
    private Integer farm;

    @TableField("job_id")
    private Long jobId;

    @TableField("sub_job_id")
    private Long subJobId;

    /**
     * 下载保存的根目录
     */
    @TableField("root")
    private String root;

    /**
     * 重名文件规则。
     * 1-忽略。
     * 2-覆盖。
     * 3-rename_auto。
     * 4-rename_manual。
     */
    @TableField("duplicate_file_name_policy")
    private Integer duplicateFileNamePolicy;

    /**
     * 修改时间规则。
     * 1-替换。
     * 2-忽略。
     */
    @TableField("modified_time_policy")
    private Integer modifiedTimePolicy;

    @TableField("auto")
    private Integer auto;

    /**
     * True only when stage is 4 (end) and state is 5 (success) together; state 5 at an earlier
     * stage gives false, and a null stage or state also gives false because Objects.equals
     * compares the boxed values without unboxing.
     */
    public boolean isSuccess() {
        return Objects.equals(stage, 4) && Objects.equals(state, 5);
    }

    /**
     * Each of these checks matches one state code from the state comment (2 stopped, 3 started, 1
     * queued, 6 failed) and ignores stage; a null state makes every one of them false.
     */
    public boolean isPaused() {
        return Objects.equals(state, 2);
    }

    public boolean isRunning() {
        return Objects.equals(state, 3);
    }

    public boolean isQueue() {
        return Objects.equals(state, 1);
    }

    public boolean isFailure() {
        return Objects.equals(state, 6);
    }

}
