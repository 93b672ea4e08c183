package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * The remote job ids; result, code and message are filled locally by HippoApi.createResolveJob.
 */
@Data
public class CreateResolveJobResponse {
    private Long id;
    private Long groupId;
    private Integer code;
    private boolean result;
    private String message;
}
