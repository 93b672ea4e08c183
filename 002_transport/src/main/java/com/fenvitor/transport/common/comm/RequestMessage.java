/*
 * Holds the parts of one request that ServiceClient and DefaultServiceClient read: buildUrl gives
 * the target, headers and content become the HttpClient request, and isRepeatable tells the retry
 * loop whether the body can be resent. close releases the body stream and is called once after the
 * last try.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.WebServiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * One HTTP request to send: method, target, headers, query parameters and body. The body can be
 * sent again on a retry only when its stream supports mark/reset.
 */
@Data
public class RequestMessage {
    private HttpMethod method = HttpMethod.GET;
    private URI endpoint;
    private String resourcePath;
    private Map<String, String> headers = new LinkedHashMap<>();
    private Map<String, String> parameters = new LinkedHashMap<>();
    private InputStream content;
    /**
     * -1 means the length is unknown; DefaultServiceClient then sends the body chunked.
     */
    private long contentLength = -1;
    private boolean useChunkEncoding;
    private WebServiceRequest originalRequest;
    /** The absoluteUrl is already signed: it is used as-is and no credentials are added. */
    private boolean useUrlSignature;
    private URL absoluteUrl;

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public boolean isRepeatable() {
        // A request without a body can always be resent; a body needs mark/reset so the retry loop
        // can rewind it.
        return content == null || content.markSupported();
    }

    /**
     * absoluteUrl when set, otherwise endpoint/resourcePath?parameters (UTF-8 URL-encoded).
     */
    public String buildUrl() {
        if (absoluteUrl != null) {
            return absoluteUrl.toString();
        }
        String base = endpoint.toString();
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        if (resourcePath != null && !resourcePath.isEmpty()) {
            url.append('/').append(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
        }
        if (!parameters.isEmpty()) {
            url.append('?').append(parameters.entrySet().stream()
                    .map(e -> encode(e.getKey()) + (e.getValue() == null ? "" : "=" + encode(e.getValue())))
                    .collect(Collectors.joining("&")));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder form-encodes a space as +; replacing it gives %20, and a literal + has
            // already become %2B, so it is not affected.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() throws IOException {
        if (content != null) {
            content.close();
        }
    }
}
