package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Attributes of one result file, including a freshly signed download URL.
 */
@Data
public class ResultFileAttributeRequest {
    private Long id;
    private String type;

    public String url(String endpoint) {
        return String.format("%s/result/file/stat?id=%s&type=%s", endpoint, id, type);
    }
}
