/*
 * Request with no fields of its own that passes an empty resource path to GenericRequest.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class RenameObjectRequest extends GenericRequest{

    static final String RESOURCE_PATH = "";

    public RenameObjectRequest() {
        super(RESOURCE_PATH);
    }

}
