/*
 * Carries one load-list entry; Jackson binds its fields by name through the accessors that Lombok
 * generates.
 */
package com.fenvitor.web.controller.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 查询列表模型
 */
@Data
public class FindLoadListModel {

    private String id;

    private Integer farmId;

    private String farm;

    private Integer filetype;

    private String localPath;

    private String cloudpath;

    private Integer fok;

    /**
     * Pins the JSON key to fTotal, since Jackson's default naming for the getFTotal accessor would
     * lowercase it.
     */
    @JsonProperty("fTotal")
    @JsonAlias("fTotal")
    private Integer fTotal;

    private Long ftransferok;

    private Long fsize;

    private Integer scanstate;

    private Integer state;

    private Long oktime;

}
