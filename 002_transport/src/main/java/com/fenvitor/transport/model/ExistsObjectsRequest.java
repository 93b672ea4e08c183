/*
 * Request that checks whether files exist, sent to the fixed "resource/file/exists" path. Callers
 * set the meta list, and toBody puts it into the map that becomes the request body.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 检查文件是否存在
 *
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ExistsObjectsRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/exists";

    private List<Meta> metaList;

    public ExistsObjectsRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * Returns a new map on each call; a null list still appears under its key with a null value.
     */
    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("metaList", this.metaList);
        return body;
    }

}
