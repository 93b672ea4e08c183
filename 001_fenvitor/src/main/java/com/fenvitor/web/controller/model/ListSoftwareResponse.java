/*
 * Response wrapper that returns software entries as a list of repository beans.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.web.repository.entity.SoftwareBean;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

/**
 * 软件列表
 **/
@Schema(name = "软件列表返回实体")
@Data
public class ListSoftwareResponse {

    /**
     * Stays null unless set; Lombok generates the accessors.
     */
    @Schema(description = "软件列表")
    private List<SoftwareBean> softwareList;

}
