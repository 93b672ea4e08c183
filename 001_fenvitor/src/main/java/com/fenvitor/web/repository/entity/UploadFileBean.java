package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * upload_file is a logical name: each task has its own table upload_file_&lt;taskId&gt;, chosen by the
 * dynamic table name interceptor from RequestDataHelper.
 */
@Data
@TableName("upload_file")
public class UploadFileBean {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField("task_id")
    private String taskId;

    @TableField("path")
    private String path;

    @TableField("size")
    private Long size;

    @TableField("modify_time")
    private Long modifyTime;

    @TableField("hash")
    private String hash;

    @TableField("hash_type")
    private String hashType;

    @TableField("access_time")
    private Long accessTime;

    /**
     * 1xx 未结束，200/201 成功，300 及以上失败
     */
    @TableField("state")
    private Integer state;

    @TableField("remark")
    private String remark;

    @TableField("multipart_id")
    private String multipartId;

    /**
     * Key of this file among all tasks, e.g. "t1:7"; progress listeners are stored under it.
     */
    public String unionKey() {
        return taskId + ":" + id;
    }
}
