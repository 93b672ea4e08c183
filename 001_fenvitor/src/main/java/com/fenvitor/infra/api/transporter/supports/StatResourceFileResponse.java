package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Attributes of one resource file; key is its storage key (remote path).
 */
@Data
public class StatResourceFileResponse {
    private String name;
    private Long size;
    private String key;
}
