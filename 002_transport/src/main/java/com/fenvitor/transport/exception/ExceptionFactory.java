/*
 * Turns low-level I/O failures and service result codes into TransportException, choosing an error
 * code string and whether the caller may retry. createNetworkException walks an instanceof chain
 * where the first match wins, so the order of the branches decides the code. createException
 * copies a GenericResult's message and code and takes the retry flag from the caller.
 */
package com.fenvitor.transport.exception;

import com.fenvitor.transport.model.GenericResult;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ExceptionFactory {

    /**
     * Only ConnectTimeoutException, HttpHostConnectException and NoHttpResponseException set
     * shouldRetry. Every other case ends with retry false, and an unmatched exception keeps code
     * "Unknown", including a ClientProtocolException whose cause is anything else.
     */
    public static TransportException createNetworkException(IOException ex) {
        String errorCode = "Unknown";
        boolean shouldRetry = false;

        if (ex instanceof SocketTimeoutException) {
            errorCode = "SocketTimeout";
        } else if (ex instanceof SocketException && !(ex instanceof HttpHostConnectException)) {
            errorCode = "SocketException";
        } else if (ex instanceof ConnectTimeoutException) {
            errorCode = "ConnectionTimeout";
            shouldRetry = true;
        } else if (ex instanceof UnknownHostException) {
            errorCode = "UnknownHost";
        } else if (ex instanceof HttpHostConnectException) {
            errorCode = "ConnectionRefused";
            shouldRetry = true;
        } else if (ex instanceof NoHttpResponseException) {
            errorCode = "ConnectionTimeout";
            shouldRetry = true;
        } else if (ex instanceof SSLException) {
            errorCode = "SslException";
        } else if (ex instanceof ClientProtocolException) {
            final Throwable cause = ex.getCause();
            if (cause instanceof NonRepeatableRequestException) {
                errorCode = "NonRepeatableRequest";
                // This early return wraps the cause rather than ex and skips setShouldRetry, so
                // the flag keeps its false default.
                return new TransportException(cause.getMessage(), errorCode, cause);
            }
        }
        TransportException transportException = new TransportException(ex.getMessage(), errorCode, ex);
        transportException.setShouldRetry(shouldRetry);
        return transportException;
    }

    public static TransportException createException(GenericResult genericResult, boolean shouldRetry) {
        // Concatenating with "" turns the code into text, e.g. code 404 becomes "404"; no cause is
        // attached.
        TransportException te = new TransportException(genericResult.getMessage(), genericResult.getCode() + "");
        te.setShouldRetry(shouldRetry);
        return te;
    }
}
