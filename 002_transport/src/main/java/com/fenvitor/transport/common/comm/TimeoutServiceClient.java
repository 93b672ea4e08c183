/*
 * Adds a per-request deadline to DefaultServiceClient: sendRequestCore schedules an abort on a
 * single daemon thread, runs the request, and cancels the abort if the response arrives first. The
 * timer covers only execute, up to receiving the response; the returned body stream is read
 * without a deadline. shutdown stops the timer thread before releasing the HttpClient resources.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Aborts a request whose response has not arrived within the configured request timeout; the
 * abort is reported as a socket timeout. Reading a returned body is not limited.
 */
public class TimeoutServiceClient extends DefaultServiceClient {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "request-timeout");
        // A daemon thread, so the timer never keeps the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    public TimeoutServiceClient(ClientConfiguration config, HttpClientConnectionManager connectionManager) {
        super(config, connectionManager);
    }

    @Override
    protected ResponseMessage sendRequestCore(RequestMessage request) throws IOException {
        HttpRequestBase httpRequest = createHttpRequest(request);
        AtomicBoolean timedOut = new AtomicBoolean(false);
        ScheduledFuture<?> abort = scheduler.schedule(() -> {
            timedOut.set(true);
            httpRequest.abort();
        }, config.getRequestTimeout(), TimeUnit.MILLISECONDS);
        try {
            CloseableHttpResponse httpResponse = httpClient.execute(httpRequest);
            // cancel returns false once the task has started; timedOut then shows that the timer
            // fired, and the response that arrived anyway is closed so its connection is freed.
            if (!abort.cancel(false) && timedOut.get()) {
                httpResponse.close();
                throw new SocketTimeoutException("request timeout after " + config.getRequestTimeout() + " ms");
            }
            return buildResponse(httpRequest, httpResponse);
        } catch (IOException e) {
            abort.cancel(false);
            // Any other IOException that comes after the timer fired is reported as a timeout; a
            // SocketTimeoutException is passed on unchanged.
            if (timedOut.get() && !(e instanceof SocketTimeoutException)) {
                throw new SocketTimeoutException("request timeout after " + config.getRequestTimeout() + " ms");
            }
            throw e;
        }
    }

    @Override
    public void shutdown() {
        scheduler.shutdownNow();
        super.shutdown();
    }
}
