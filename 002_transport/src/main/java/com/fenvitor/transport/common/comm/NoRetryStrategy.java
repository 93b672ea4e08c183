/*
 * Retry policy whose shouldRetry answers false for any exception, request, response and retry
 * count.
 */
package com.fenvitor.transport.common.comm;

public class NoRetryStrategy extends RetryStrategy {
    public NoRetryStrategy() {
    }

    public boolean shouldRetry(Exception exception, RequestMessage request, ResponseMessage response, int retries) {
        return false;
    }
}
