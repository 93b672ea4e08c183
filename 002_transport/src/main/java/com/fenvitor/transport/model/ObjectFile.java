package com.fenvitor.transport.model;

import lombok.Data;

/**
 * One file of an ObjectFiles list.
 */
@Data
public class ObjectFile {
    private String key;
    private Long size;
}
