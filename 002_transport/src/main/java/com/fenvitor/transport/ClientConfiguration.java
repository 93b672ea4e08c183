package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.comm.RetryStrategy;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

/**
 * Settings of one DefaultClient: the transporter endpoint and the HTTP connection behaviour.
 * Times are in milliseconds.
 */
@Data
public class ClientConfiguration {
    private String endpoint;
    private String userAgent = "xneo-transport-sdk";
    private int connectionTimeout = 50 * 1000;
    private int socketTimeout = 50 * 1000;
    private int connectionRequestTimeout = 60 * 1000;
    private int maxConnections = 1024;
    private long idleConnectionTime = 60 * 1000;
    /** Times a request is sent again after a retryable failure. */
    private int maxErrorRetry = 3;
    /** Null uses ServiceClient's default: retry what is marked retryable. */
    private RetryStrategy retryStrategy;
    /** Abort requests that run longer than requestTimeout (TimeoutServiceClient). */
    private boolean requestTimeoutEnabled;
    private int requestTimeout = 5 * 60 * 1000;
    /** Read proxy and TLS settings from the JVM system properties. */
    private boolean useSystemPropertyValues;
    /** Accept compressed (gzip/deflate) responses. */
    private boolean compressEnable;
    /** Send the MD5 of each uploaded part so the server can check it. */
    private AtomicBoolean MD5Check = new AtomicBoolean(false);
    private AsperaConfig asperaConfig;

    public boolean isMD5CheckEnabled() {
        return MD5Check != null && MD5Check.get();
    }
}
