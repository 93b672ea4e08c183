package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * result is true only when the submit was confirmed; message tells why it was not.
 */
@Data
public class SubmitJobResult {
    private boolean result;
    private String message;
}
