package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * A farm's JWT token and manager endpoint, as xneo-console hands them out.
 */
@Data
public class FarmToken {
    private String token;
    private String endpoint;
}
