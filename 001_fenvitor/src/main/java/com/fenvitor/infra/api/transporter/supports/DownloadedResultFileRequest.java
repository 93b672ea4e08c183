package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Marks the one result file with remote id id as downloaded.
 */
@Data
public class DownloadedResultFileRequest {
    private Long id;

    public String url(String endpoint) {
        return String.format("%s/result/file/downloaded?id=%d", endpoint, id);
    }
}
