package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(name = "网盘列表返回实体")
public class NetDiskListResponse {

    /**
     * Empty by default, so an empty remote answer is sent as [] like a failed listing.
     */
    @Schema(description = "文件列表")
    private List<NetDiskFileModel> list = new ArrayList<>();

}
