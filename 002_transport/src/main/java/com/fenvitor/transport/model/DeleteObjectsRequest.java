/*
 * Request that deletes a list of files, sent to the fixed "resource/file/delete" path. Callers set
 * the list, and toBody puts it into the map that becomes the request body.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 删除文件操作
 *
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class DeleteObjectsRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/delete";

    private List<FileMode> fileModeList;

    public DeleteObjectsRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * Returns a new map on each call; a null list still appears under its key with a null value.
     */
    public Map<String, Object> toBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("fileModeList", this.fileModeList);
        return body;
    }

}
