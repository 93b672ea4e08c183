package com.fenvitor.transport.common.auth;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A token sent as the header named by name, e.g. ("X-JWT-TOKEN", jwt). An empty name sends no
 * header; the session cookie set at login then authenticates.
 */
@Data
@AllArgsConstructor
public class TokenCredentials implements Credentials {
    private String name;
    private String token;
}
