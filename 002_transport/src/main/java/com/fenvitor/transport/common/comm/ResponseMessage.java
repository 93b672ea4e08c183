package com.fenvitor.transport.common.comm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import lombok.Getter;
import lombok.Setter;

/**
 * A received response. Header names are matched ignoring case. The body can be read as text
 * (getBody, kept for later calls) or as a stream (getContent), which then stays with the caller.
 */
public class ResponseMessage {
    @Getter
    @Setter
    private int statusCode;
    @Getter
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    @Setter
    private InputStream content;
    @Setter
    private CloseableHttpResponse httpResponse;
    @Setter
    private HttpRequestBase httpRequest;
    private byte[] body;

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public boolean isSuccessful() {
        return statusCode / 100 == 2;
    }

    public InputStream getContent() {
        return body != null ? new ByteArrayInputStream(body) : content;
    }

    public String getBody() {
        if (body == null) {
            try {
                body = content == null ? new byte[0] : content.readAllBytes();
            } catch (IOException e) {
                throw new IllegalStateException("read response body failed", e);
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    public String getErrorResponseAsString() {
        return getBody();
    }

    public void close() throws IOException {
        try {
            if (content != null) {
                content.close();
            }
        } finally {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
    }

    /**
     * Drops the connection instead of reading the rest of the body.
     */
    public void abort() {
        if (httpRequest != null) {
            httpRequest.abort();
        }
    }

    @Override
    public String toString() {
        return "ResponseMessage{statusCode=" + statusCode + ", headers=" + headers + "}";
    }
}
