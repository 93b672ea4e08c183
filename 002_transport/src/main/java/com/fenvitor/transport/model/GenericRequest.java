/*
 * Base request type that carries the resource path a request targets. Subclasses pass a fixed path
 * to the constructor.
 */
package com.fenvitor.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class GenericRequest extends WebServiceRequest {

    /**
     * Kept out of JSON, so the path routes the request without ever appearing in the serialized
     * body.
     */
    @JsonIgnore
    private String resourcePath;

    /**
     * Constructor of GenericRequest.
     */
    public GenericRequest() {
    }

    /**
     * Constructor of GenericRequest.
     *
     * @param resourcePath resource path
     */
    public GenericRequest(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Marked on the setter as well, so JSON input cannot set the path either.
     */
    @JsonIgnore
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

}
