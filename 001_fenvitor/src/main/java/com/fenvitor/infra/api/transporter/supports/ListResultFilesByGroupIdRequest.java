package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * One page of a job group's result files: count rows after row id (cursor, 0 for the first page).
 */
@Data
public class ListResultFilesByGroupIdRequest {
    private Long groupId;
    private Long id;
    private Integer count;

    public String url(String endpoint) {
        return String.format("%s/result/file/group?groupId=%d&id=%d&count=%d", endpoint, groupId, id, count);
    }
}
