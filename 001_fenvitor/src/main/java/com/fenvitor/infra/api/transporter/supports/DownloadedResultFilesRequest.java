package com.fenvitor.infra.api.transporter.supports;

import java.util.List;

import lombok.Data;

/**
 * Marks the result files with these remote ids as downloaded.
 */
@Data
public class DownloadedResultFilesRequest {
    private List<Long> ids;

    public String url(String endpoint) {
        return String.format("%s/result/file/downloaded", endpoint);
    }
}
