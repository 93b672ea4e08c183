/*
 * Reply body for the global settings. It has the same fields as ConfigRequest with no validation
 * and adds appDataDir, which the request has no field for.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * The settings of the configuration table; field names and types follow ConfigurationBean.
 */
@Data
@Schema(name = "全局参数配置返回实体")
public class ConfigResponse {

    /**
     * Flags come back as 0 or 1 and the policies as the digit text described on each field.
     */
    @Schema(description = "是否启用aspera 0：否 1：是")
    private Integer aspera;

    @Schema(description = "是否校验md5 0：否 1：是")
    private Integer md5;

    @Schema(description = "上传限速")
    private Integer uploadRateLimit;

    @Schema(description = "下载限速")
    private Integer downloadRateLimit;

    @Schema(description = "小文件线程池大小")
    private Integer smallFileThreadPoolSize;

    @Schema(description = "大文件线程池大小")
    private Integer bigFileThreadPoolSize;

    @Schema(description = "下载根目录")
    private String downloadRoot;

    /**
     * Thread counts come back as text, just as ConfigRequest takes them.
     */
    @Schema(description = "上传线程数")
    private String uploadThreadPoolSize;

    @Schema(description = "单文件上传线程数")
    private String uploadThreadPoolSizePerFile;

    @Schema(description = "下载线程数")
    private String downloadThreadPoolSize;

    @Schema(description = "重名文件策略 1：覆盖 2：重命名 3：跳过")
    private String duplicateFileNamePolicy;

    @Schema(description = "修改时间策略 1：下载时间 2：出图时间")
    private String modifiedTimePolicy;

    @Schema(description = "自动下载路径 0：按任务组出图路径 1：下载根目录")
    private Integer chooseDownloadPath;

    /**
     * Only the response carries this directory, so clients can read it but cannot send it back
     * through ConfigRequest.
     */
    @Schema(description = "应用数据目录")
    private String appDataDir;
}
