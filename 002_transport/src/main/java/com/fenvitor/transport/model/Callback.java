package com.fenvitor.transport.model;

import lombok.Data;

/**
 * A URL the server calls with callbackBody once the upload is stored.
 */
@Data
public class Callback {
    private String callbackUrl;
    private String callbackBody;
}
