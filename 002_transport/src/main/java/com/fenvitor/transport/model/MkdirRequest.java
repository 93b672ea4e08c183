/*
 * A request bound to the mkdir path whose body holds the parent folder id and the new folder name.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Creates the folder name under the folder with id parent.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class MkdirRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/mkdir";

    private Long parent;
    private String name;

    public MkdirRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * Both keys are always put, so a missing parent or name shows up as a null value.
     */
    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("parent", this.parent);
        body.put("name", this.name);
        return body;
    }
}
