package com.fenvitor.transport.model;

import lombok.Data;

/**
 * One file asked about in an exists request: its remote key and what identifies its content.
 */
@Data
public class Meta {
    private String key;
    private Long size;
    private String hash;
    private String hashType;
    private Long lastModifiedTime;
}
