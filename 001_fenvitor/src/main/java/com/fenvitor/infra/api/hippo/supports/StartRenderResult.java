package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * result is true only when the render start was confirmed; message tells why it was not.
 */
@Data
public class StartRenderResult {
    private boolean result;
    private String message;
}
