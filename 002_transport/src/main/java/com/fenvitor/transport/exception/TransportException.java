/*
 * Unchecked exception carrying its own message, error code and retry flag. The constructors chain
 * down to the (String, Throwable) form, which sets code "Unknown" before the three-argument form
 * replaces it with the given code.
 */
package com.fenvitor.transport.exception;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 封装各类异常
 */
@EqualsAndHashCode
@ToString
public class TransportException extends RuntimeException {

    private static final long serialVersionUID = 1870835486798448798L;

    @Getter
    @Setter
    private String errorMessage;

    @Getter
    @Setter
    private String errorCode;

    @Setter
    @Getter
    private boolean shouldRetry;

    public TransportException() {
    }

    public TransportException(String errorMessage) {
        this(errorMessage, "Unknown");
    }

    public TransportException(String errorMessage, Throwable cause) {
        // Passes a null message to RuntimeException, so getMessage() returns null and the text
        // lives only in errorMessage.
        super(null, cause);
        this.errorMessage = errorMessage;
        this.errorCode = "Unknown";
    }

    public TransportException(String errorMessage, String errorCode) {
        this(errorMessage, errorCode, null);
    }

    public TransportException(String errorMessage, String errorCode, Throwable cause) {
        this(errorMessage, cause);
        this.errorCode = errorCode;
    }

}
