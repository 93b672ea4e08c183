/*
 * Request type for deleting a directory, passing an empty resource path to its parent.
 */
package com.fenvitor.transport.model;

public class DeleteDirectoryRequest extends GenericRequest {

    final static String RESOURCE_PATH = "";

    public DeleteDirectoryRequest() {
        super(RESOURCE_PATH);
    }
}
