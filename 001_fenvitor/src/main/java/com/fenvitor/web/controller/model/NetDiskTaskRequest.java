/*
 * Body for a net-disk transfer; resId picks the direction, files lists the items, and the two
 * paths say where they go.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "网盘上传下载任务请求实体")
public class NetDiskTaskRequest {

    /**
     * For example, 5 starts a download, while 0 or any negative id starts an upload.
     */
    @Schema(description = "网盘资源id，大于0为下载，否则为上传")
    @NotNull
    private Long resId;

    @Schema(description = "下载时为 \"远端id:名称\"，上传时为本地相对路径，目录以/结尾")
    @NotEmpty
    private List<String> files;

    /**
     * A Boolean, so it may be null as well as true or false.
     */
    @Schema(description = "是否结果文件")
    private Boolean isresult;

    @Schema(description = "农场id")
    @NotNull
    private Integer farmId;

    @Schema(description = "农场名称")
    private String farm;

    @Schema(description = "云端路径")
    @NotNull
    private String cloudPath;

    @Schema(description = "本地路径")
    @NotNull
    private String localPath;

    @Schema(description = "用户")
    private String user;

    @Schema(description = "域")
    private String domain;

}
