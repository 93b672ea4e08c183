/*
 * Maps one row of the configuration table to a Java object through MyBatis-Plus, with Lombok's
 * @Data generating the getters, setters, equals, hashCode and toString.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName("configuration")
public class ConfigurationBean {

    /**
     * With IdType.INPUT, MyBatis-Plus does not generate the key, so the caller must set id before
     * an insert.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private Integer id;

    /**
     * Each field names its column explicitly, so renaming a Java field leaves its column mapping
     * unchanged.
     */
    @TableField("aspera")
    private Integer aspera;

    @TableField("md5")
    private Integer md5;

    @TableField("upload_rate_limit")
    private Integer uploadRateLimit;

    @TableField("download_rate_limit")
    private Integer downloadRateLimit;

    @TableField("small_file_thread_pool_size")
    private Integer smallFileThreadPoolSize;

    @TableField("big_file_thread_pool_size")
    private Integer bigFileThreadPoolSize;

    @TableField("download_root")
    private String downloadRoot;

    /**
     * These three pool sizes are held as String, unlike the Integer pool sizes above, so any
     * numeric use needs parsing.
     */
    @TableField("upload_thread_pool_size")
    private String uploadThreadPoolSize;

    @TableField("upload_thread_pool_size_per_file")
    private String uploadThreadPoolSizePerFile;

    @TableField("download_thread_pool_size")
    private String downloadThreadPoolSize;

    @TableField("duplicate_file_name_policy")
    private String duplicateFileNamePolicy;

    @TableField("modified_time_policy")
    private String modifiedTimePolicy;

    @TableField("choose_download_path")
    private Integer chooseDownloadPath;

    @TableField("app_data_dir")
    private String appDataDir;

}
