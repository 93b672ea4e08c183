package com.fenvitor.transport.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lists the entries of the folder with the given id.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ListObjectsRequest extends GenericRequest {
    private static final String RESOURCE_PATH = "resource/file/sub-files";

    private Long id;

    public ListObjectsRequest() {
        super(RESOURCE_PATH);
    }
}
