package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The result of a login; the session is kept as the cookie the server sets.
 */
@Data
public class LoginResult {
}
