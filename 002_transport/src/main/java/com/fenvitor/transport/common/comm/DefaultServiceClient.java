/*
 * Turns RequestMessage objects into Apache HttpClient requests and wraps the replies as
 * ResponseMessage objects for ServiceClient's retry loop. The constructor configures the client
 * once from ClientConfiguration. sendRequestCore then calls createHttpRequest, executes the
 * request and hands the open response to buildResponse, leaving the body stream unread for the
 * caller to consume and close. RewindableEntity writes request bodies without closing them, so
 * ServiceClient can reset and resend the same stream. shutdown releases both the client and the
 * connection manager, including one passed in by the caller; subclasses reuse the two static
 * helpers.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Sends requests over a pooled Apache HttpClient. The client keeps the cookies the server sets
 * (the login session). Redirects are not followed and HttpClient's own retries are off, the
 * retries being ServiceClient's.
 */
public class DefaultServiceClient extends ServiceClient {
    protected final HttpClientConnectionManager connectionManager;
    protected final CloseableHttpClient httpClient;

    /**
     * @param connectionManager the connections to use; null makes a pool sized by the config
     */
    public DefaultServiceClient(ClientConfiguration config, HttpClientConnectionManager connectionManager) {
        super(config);
        // Both the total and the per-route limit get maxConnections, so requests to the single
        // endpoint can use the whole pool; with the default 1024 that is up to 1024 connections to
        // one host.
        if (connectionManager == null) {
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
            pool.setMaxTotal(config.getMaxConnections());
            pool.setDefaultMaxPerRoute(config.getMaxConnections());
            connectionManager = pool;
        }
        this.connectionManager = connectionManager;
        // Redirects stay off, so a 3xx reply reaches ServiceClient as it is instead of being
        // followed.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(config.getConnectionTimeout())
                .setSocketTimeout(config.getSocketTimeout())
                .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
                .setRedirectsEnabled(false)
                .build();
        // Automatic retries are disabled because ServiceClient already resends; with both on, the
        // number of attempts would multiply. Connections idle longer than idleConnectionTime are
        // closed in the background.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(config.getUserAgent())
                .disableAutomaticRetries()
                .evictExpiredConnections()
                .evictIdleConnections(config.getIdleConnectionTime(), TimeUnit.MILLISECONDS);
        // Without compressEnable, the client neither asks for gzip/deflate bodies nor decompresses
        // them.
        if (!config.isCompressEnable()) {
            builder.disableContentCompression();
        }
        if (config.isUseSystemPropertyValues()) {
            builder.useSystemProperties();
        }
        this.httpClient = builder.build();
    }

    @Override
    protected ResponseMessage sendRequestCore(RequestMessage request) throws IOException {
        HttpRequestBase httpRequest = createHttpRequest(request);
        // The response is not closed here: its entity stream becomes the ResponseMessage content
        // and is released when the caller closes that message.
        CloseableHttpResponse httpResponse = httpClient.execute(httpRequest);
        return buildResponse(httpRequest, httpResponse);
    }

    static HttpRequestBase createHttpRequest(RequestMessage request) {
        String url = request.buildUrl();
        HttpRequestBase httpRequest;
        // Any method other than the five listed becomes an HttpGet.
        switch (request.getMethod()) {
            case POST:
                httpRequest = new HttpPost(url);
                break;
            case PUT:
                httpRequest = new HttpPut(url);
                break;
            case DELETE:
                httpRequest = new HttpDelete(url);
                break;
            case HEAD:
                httpRequest = new HttpHead(url);
                break;
            case OPTIONS:
                httpRequest = new HttpOptions(url);
                break;
            default:
                httpRequest = new HttpGet(url);
                break;
        }
        // Headers with null values are dropped rather than sent empty.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // HttpClient writes the length itself from the entity.
            if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                httpRequest.addHeader(header.getKey(), header.getValue());
            }
        }
        // Of the request types built here, only POST and PUT extend
        // HttpEntityEnclosingRequestBase, so a body set on GET, DELETE, HEAD or OPTIONS is not
        // sent.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase && request.getContent() != null) {
            // Length -1 makes RewindableEntity chunked; this happens with useChunkEncoding and
            // also when contentLength was left at its default of -1.
            long length = request.isUseChunkEncoding() ? -1 : request.getContentLength();
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new RewindableEntity(request.getContent(), length));
        }
        return httpRequest;
    }

    static ResponseMessage buildResponse(HttpRequestBase httpRequest, CloseableHttpResponse httpResponse) throws IOException {
        ResponseMessage response = new ResponseMessage();
        response.setHttpRequest(httpRequest);
        response.setHttpResponse(httpResponse);
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        // Headers go into a case-insensitive map keyed by name, so for a repeated header only the
        // last value remains.
        for (Header header : httpResponse.getAllHeaders()) {
            response.addHeader(header.getName(), header.getValue());
        }
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            // The stream is stored unread; ResponseMessage.getBody or getContent consumes it
            // later.
            response.setContent(entity.getContent());
        }
        return response;
    }

    @Override
    public void shutdown() {
        // The connection manager is shut down in finally, so the pool is released even when
        // closing the client fails.
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            connectionManager.shutdown();
        }
    }

    @Override
    public String getConnectionPoolStats() {
        // Other manager types offer no pool statistics, so an empty string is returned for them.
        if (connectionManager instanceof PoolingHttpClientConnectionManager) {
            return ((PoolingHttpClientConnectionManager) connectionManager).getTotalStats().toString();
        }
        return "";
    }

    /**
     * Writes the stream without closing it, so a retry can rewind and send it again.
     */
    static class RewindableEntity extends AbstractHttpEntity {
        private final InputStream content;
        private final long length;

        /**
         * A negative length marks the entity chunked, so no Content-Length is sent and writeTo
         * copies until end of stream.
         */
        RewindableEntity(InputStream content, long length) {
            this.content = content;
            this.length = length;
            setChunked(length < 0);
        }

        @Override
        public boolean isRepeatable() {
            // Repeatability rests on mark/reset, which ServiceClient uses to rewind before a
            // resend; writeTo itself never rewinds.
            return content.markSupported();
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public InputStream getContent() {
            return content;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buffer = new byte[64 * 1024];
            // With a known length, remaining counts down to 0; with a negative length it is never
            // decremented and never reaches 0, so only end of stream stops the loop. Example:
            // length 100000 reads 65536, leaving 34464, then reads exactly 34464 and stops even if
            // the stream holds more.
            long remaining = length;
            int n;
            while (remaining != 0 && (n = content.read(buffer, 0, length < 0 ? buffer.length
                    : (int) Math.min(buffer.length, remaining))) != -1) {
                out.write(buffer, 0, n);
                if (length >= 0) {
                    remaining -= n;
                }
            }
            // The stream is left open here; RequestMessage.close, called by ServiceClient after
            // the last try, closes it.
            out.flush();
        }

        @Override
        public boolean isStreaming() {
            return true;
        }
    }
}
