package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Creates folder name under the resource folder with id parent.
 */
@Data
public class MkdirResourceFileRequest {
    private Integer parent;
    private String name;

    public String url(String endpoint) {
        return String.format("%s/resource/file/mkdir", endpoint);
    }
}
