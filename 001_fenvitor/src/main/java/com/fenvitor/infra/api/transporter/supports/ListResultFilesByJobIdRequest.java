package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * All result files of one job (sub job jobId of group groupId).
 */
@Data
public class ListResultFilesByJobIdRequest {
    private Long groupId;
    private Long jobId;
    private Integer type;

    public String url(String endpoint) {
        return String.format("%s/result/file/job?groupId=%d&jobId=%d&type=%d", endpoint, groupId, jobId, type);
    }
}
