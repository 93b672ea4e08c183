/*
 * Tells the Apache HTTP client to retry a request that failed with an I/O error, after sleeping
 * for a delay that doubles per attempt and then levels off at 30 seconds. Each failed attempt is
 * logged with a shortened request line taken from the context. The shared instance holds no
 * per-request state, so one object can serve several clients.
 */
package com.fenvitor.infra.api;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUntilSuccessHandler implements HttpRequestRetryHandler {

    private static final Logger log = LoggerFactory.getLogger(RetryUntilSuccessHandler.class);
    public static RetryUntilSuccessHandler INSTANCE = new RetryUntilSuccessHandler();

    private static final long DELAY = 1000;
    private static final long MAX_DELAY = 30000;

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        long delay = getDelay(executionCount);
        log.warn("the {} attempt failed {},after {}ms will attempt,detail:{}",
                executionCount,
                exception.getMessage(),
                delay, detail(context));
        try {
            // An interrupt ends this wait and the retries, and stays set on the thread.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        // Otherwise returns true, so a failing request is retried with no attempt limit; only the
        // delay slows it down.
        return true;
    }

    /**
     * Takes the request's string form and cuts it just before the first '[' and the character
     * before it, so "GET /a HTTP/1.1 [h]" becomes "GET /a HTTP/1.1". A missing attribute or any
     * other failure yields null.
     */
    String detail(HttpContext context) {
        String detail = null;
        try {
            detail = context.getAttribute("http.request").toString();
            if (StringUtils.isNotBlank(detail)) {
                int index = detail.indexOf("[");
                if (index > 1)
                    detail = detail.substring(0, index - 1);
            }
        } catch (Exception ignored) {

        }
        return detail;
    }

    /**
     * Up to the fourth attempt the delay is 1000 ms times 2 to the attempt count, giving 2000,
     * 4000, 8000 and 16000 ms for counts 1 to 4. From the fifth attempt on it is a flat 30000 ms.
     */
    long getDelay(int executionCount) {
        long delay = MAX_DELAY;
        if (executionCount <= 4) delay = DELAY * (int) Math.pow(2, executionCount);
        return delay;
    }
}
