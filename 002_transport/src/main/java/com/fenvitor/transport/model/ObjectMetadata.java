package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * User metadata of an object, as header name to value.
 */
@Data
public class ObjectMetadata {
    private Map<String, String> userMetadata = new HashMap<>();
}
