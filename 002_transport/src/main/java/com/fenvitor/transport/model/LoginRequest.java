/*
 * Request for the user/login resource path, which the constructor passes to GenericRequest.
 */
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class LoginRequest extends GenericRequest{

    public  static final String RESOURCE_PATH = "user/login";

    public LoginRequest() {
        super(RESOURCE_PATH);
    }

    /**
     * Returns a new, empty, mutable map on each call.
     */
    public Map<String, Object> toBody() {
        return new HashMap<>();
    }
}
