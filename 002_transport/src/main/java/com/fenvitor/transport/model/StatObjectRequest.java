package com.fenvitor.transport.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Attributes of the entry with the given id, parent and type.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class StatObjectRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/stat";

    private Long id;
    private Long parent;
    private String type;

    public StatObjectRequest() {
        super(RESOURCE_PATH);
    }
}
