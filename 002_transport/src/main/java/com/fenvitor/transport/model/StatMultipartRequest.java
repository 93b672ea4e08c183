/*
 * A request bound to the multipart stat path whose body carries the list of upload ids to query.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Asks the state of multipart uploads by their ids.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class StatMultipartRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/multipart/stat";

    private List<String> ids;

    public StatMultipartRequest() {
        super(RESOURCE_PATH);
    }

    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        // The list is placed under "ids" as it is. A null list gives a null value rather than an
        // empty list.
        body.put("ids", this.ids);
        return body;
    }
}
