package com.fenvitor.web.controller.model;

import lombok.Data;

/**
 * 查询列表模型
 */
@Data
public class FindListModel {

    /**
     * 任务id
     */
    private String id;

    /**
     * 物理农场ID
     */
    private Integer farmId;

    /**
     * 物理农场名称
     */
    private String farm;

    /**
     * 本地路径
     */
    private String localPath;

    /**
     * 云端路径
     */
    private String cloudPath;

    /**
     * 转存状态
     */
    private Integer state;

    /**
     * 转存状态描述
     */
    private String stateText;

    /**
     * 错误码
     */
    private Integer error;

    /**
     * 错误码描述
     */
    private String errorText;

    /**
     * 已完成文件数
     */
    private Integer completeNumber;

    /**
     * 文件总数
     */
    private Integer totalNumber;

    /**
     * 已完成大小
     */
    private Long completeSize;

    /**
     * 文件总大小
     */
    private Long totalSize;

    /**
     * 进度
     */
    private UploadFileModel.Progress progress;

}
