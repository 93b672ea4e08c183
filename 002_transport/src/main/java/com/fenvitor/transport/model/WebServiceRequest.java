package com.fenvitor.transport.model;

import com.fenvitor.transport.event.ProgressListener;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * What every request carries besides its own body: the endpoint, extra headers and query
 * parameters, and the listener that receives its progress.
 */
@Data
public class WebServiceRequest {
    @JsonIgnore
    private String endpoint;
    @JsonIgnore
    private Map<String, String> headers = new LinkedHashMap<>();
    @JsonIgnore
    private Map<String, String> parameters = new LinkedHashMap<>();
    @JsonIgnore
    private ProgressListener progressListener;

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }
}
