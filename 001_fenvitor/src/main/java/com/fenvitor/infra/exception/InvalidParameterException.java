package com.fenvitor.infra.exception;

/**
 * An invalid request field; a message starting with "E" or "DE" is a message key.
 */
public class InvalidParameterException extends RuntimeException {
    private final String field;

    public InvalidParameterException(String field, String message) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
