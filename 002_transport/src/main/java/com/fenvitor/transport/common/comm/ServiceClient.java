/*
 * Runs the retry loop for its subclasses. sendRequest picks a strategy (the context's first, then
 * the configuration's, then DefaultRetryStrategy), marks the body at its start, and calls the
 * subclass's sendRequestCore once per try. Each response passes through the context's handlers,
 * which may throw TransportException to turn a reply into a failure. A failed or retried response
 * is closed before the next try, while the returned response stays open for the caller. The
 * request body is closed in finally, whatever the outcome.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.TransportUtils;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests with retries. A request is sent again while the retry strategy allows it, the
 * client's maxErrorRetry is not used up and its body can be rewound; between tries it waits the
 * strategy's pause. The body stream is closed once the request is done.
 */
public abstract class ServiceClient {
    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class);

    protected final ClientConfiguration config;

    protected ServiceClient(ClientConfiguration config) {
        this.config = config;
    }

    public ClientConfiguration getClientConfiguration() {
        return config;
    }

    public ResponseMessage sendRequest(RequestMessage request, ExecutionContext context) throws TransportException {
        RetryStrategy retryStrategy = context.getRetryStrategy() != null ? context.getRetryStrategy()
                : config.getRetryStrategy() != null ? config.getRetryStrategy() : new DefaultRetryStrategy();
        InputStream content = request.getContent();
        if (content != null && content.markSupported()) {
            // Marking at the start lets every retry reset to the first byte; the largest possible
            // limit keeps a buffered stream from dropping bytes already sent.
            content.mark(Integer.MAX_VALUE);
        }
        int retries = 0;
        try {
            while (true) {
                ResponseMessage response = null;
                try {
                    // Only reached with a markable body, since shouldRetry refuses to retry a
                    // request that is not repeatable.
                    if (retries > 0 && content != null) {
                        content.reset();
                    }
                    response = sendRequestCore(request);
                    // Handlers run before the retry decision, so an error they raise goes to the
                    // TransportException branch.
                    handleResponse(response, context);
                    // No exception is passed here, so DefaultRetryStrategy decides from the status
                    // code alone.
                    if (!shouldRetry(retryStrategy, null, request, response, retries)) {
                        return response;
                    }
                    log.warn("retry {} of {} after status {}", retries + 1, request.buildUrl(), response.getStatusCode());
                    TransportUtils.safeCloseResponse(response);
                } catch (TransportException e) {
                    TransportUtils.safeCloseResponse(response);
                    if (!shouldRetry(retryStrategy, e, request, response, retries)) {
                        throw e;
                    }
                    log.warn("retry {} of {} after {}: {}", retries + 1, request.buildUrl(), e.getErrorCode(), e.getErrorMessage());
                } catch (IOException e) {
                    TransportUtils.safeCloseResponse(response);
                    // I/O failures are wrapped so the strategy sees one exception type; under
                    // DefaultRetryStrategy the wrapped exception's isShouldRetry then decides.
                    TransportException te = ExceptionFactory.createNetworkException(e);
                    if (!shouldRetry(retryStrategy, te, request, response, retries)) {
                        throw te;
                    }
                    log.warn("retry {} of {} after {}", retries + 1, request.buildUrl(), e.toString());
                }
                // An interrupt during this pause throws out of the loop without another try;
                // finally still closes the request.
                pause(retryStrategy.getPauseDelay(retries));
                retries++;
            }
        } finally {
            try {
                request.close();
            } catch (IOException e) {
                log.warn("close request content failed", e);
            }
        }
    }

    private boolean shouldRetry(RetryStrategy strategy, Exception e, RequestMessage request,
                                ResponseMessage response, int retries) {
        // retries counts the resends already made, so with maxErrorRetry 3 the tries at retries 0,
        // 1 and 2 may be retried and the send at retries 3 is final: at most four sends in all.
        return retries < config.getMaxErrorRetry() && request.isRepeatable()
                && strategy.shouldRetry(e, request, response, retries);
    }

    /**
     * The handlers check JSON replies; file content and other bodies pass untouched.
     */
    private static void handleResponse(ResponseMessage response, ExecutionContext context) {
        String contentType = response.getHeaders().get("Content-Type");
        // A missing Content-Type still goes through the handlers; only a type that does not
        // contain json is skipped.
        if (contentType != null && !contentType.contains("json")) {
            return;
        }
        for (ResponseHandler handler : context.getResponseHandlers()) {
            handler.handle(response);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into an unchecked
            // TransportException.
            Thread.currentThread().interrupt();
            throw new TransportException("interrupted while waiting to retry", e);
        }
    }

    protected abstract ResponseMessage sendRequestCore(RequestMessage request) throws IOException;

    public abstract void shutdown();

    public abstract String getConnectionPoolStats();

    /**
     * Retries what is marked retryable and replies 500, 502, 503 and 504.
     */
    public static class DefaultRetryStrategy extends RetryStrategy {
        @Override
        public boolean shouldRetry(Exception exception, RequestMessage request, ResponseMessage response, int retries) {
            // A TransportException, including a wrapped IOException, decides by its own flag even
            // when a response exists.
            if (exception instanceof TransportException) {
                return ((TransportException) exception).isShouldRetry();
            }
            if (response != null) {
                int status = response.getStatusCode();
                return status == 500 || status == 502 || status == 503 || status == 504;
            }
            return false;
        }
    }
}
