/*
 * Unchecked, as a subtype of IllegalArgumentException, so code catching bad arguments also catches
 * credential failures.
 */
package com.fenvitor.transport.common.auth;

/**
 * Credentials are missing or unusable.
 */
public class InvalidCredentialsException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
