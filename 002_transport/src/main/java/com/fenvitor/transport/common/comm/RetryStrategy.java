/*
 * Base retry policy: subclasses decide from the exception, request, response and retry count
 * whether to retry, while the pause between attempts is a fixed 15 seconds (15000 ms) whatever the
 * count.
 */
package com.fenvitor.transport.common.comm;

import java.util.concurrent.TimeUnit;

public abstract class RetryStrategy {
    private static final int DEFAULT_RETRY_PAUSE_SCALE = 300;
    public abstract boolean shouldRetry(Exception exception, RequestMessage request, ResponseMessage response, int retries);

    public long getPauseDelay(int retries) {
        return TimeUnit.SECONDS.toMillis(15);
    }
}
