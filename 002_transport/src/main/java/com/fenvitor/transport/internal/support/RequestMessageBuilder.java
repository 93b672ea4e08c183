/*
 * Collects the pieces of one outgoing call through chained setters and turns them into a
 * RequestMessage in build(), which should be called last. The setters only store values. build()
 * copies the builder's headers and parameters into fresh maps, lays the original request's entries
 * over them, and adds the client's User-Agent only when no header with that exact key is present.
 * The body, its length and the chunking choice are passed on together, and chunking is forced
 * whenever a body has no known length.
 */
package com.fenvitor.transport.internal.support;

import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.WebServiceRequest;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a RequestMessage. The original request's own headers and parameters are added last, so
 * they win over those set here.
 */
public class RequestMessageBuilder {
    private final ServiceClient innerClient;
    private URI endpoint;
    private String resourcePath;
    /**
     * Requests are sent as GET unless setMethod is called.
     */
    private HttpMethod method = HttpMethod.GET;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private InputStream inputStream;
    /**
     * -1 means the body length is unknown. If a stream is set and the length stays negative,
     * build() turns chunked encoding on.
     */
    private long inputSize = -1;
    private boolean useChunkEncoding;
    private WebServiceRequest originalRequest;

    public RequestMessageBuilder(ServiceClient innerClient) {
        this.innerClient = innerClient;
    }

    public RequestMessageBuilder setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public RequestMessageBuilder setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public RequestMessageBuilder setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public RequestMessageBuilder setHeaders(Map<String, String> headers) {
        // Replaces every header set so far rather than merging. Passing null leaves the builder
        // with no headers.
        this.headers.clear();
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public RequestMessageBuilder addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public RequestMessageBuilder setParameters(Map<String, String> parameters) {
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    public RequestMessageBuilder addParameter(String key, String value) {
        this.parameters.put(key, value);
        return this;
    }

    public RequestMessageBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public RequestMessageBuilder setInputSize(long inputSize) {
        this.inputSize = inputSize;
        return this;
    }

    /**
     * The body and its exact length.
     */
    public RequestMessageBuilder setInputStreamWithLength(FixedLengthInputStream inputStream) {
        this.inputStream = inputStream;
        // The length comes from the stream itself, so passing null throws a NullPointerException
        // here.
        this.inputSize = inputStream.getLength();
        return this;
    }

    public RequestMessageBuilder setUseChunkEncoding(boolean useChunkEncoding) {
        this.useChunkEncoding = useChunkEncoding;
        return this;
    }

    public RequestMessageBuilder setOriginalRequest(WebServiceRequest originalRequest) {
        this.originalRequest = originalRequest;
        return this;
    }

    public RequestMessage build() {
        RequestMessage request = new RequestMessage();
        request.setEndpoint(endpoint);
        request.setResourcePath(resourcePath);
        request.setMethod(method);
        // Merging into copies keeps the builder's own maps free of the original request's entries,
        // so build() can be called again with the same result.
        Map<String, String> allHeaders = new LinkedHashMap<>(headers);
        Map<String, String> allParameters = new LinkedHashMap<>(parameters);
        if (originalRequest != null) {
            allHeaders.putAll(originalRequest.getHeaders());
            allParameters.putAll(originalRequest.getParameters());
        }
        // This runs after the merge and uses putIfAbsent, so a User-Agent from addHeader,
        // setHeaders or the original request is kept. Only the exact key "User-Agent" counts, so a
        // header added as "user-agent" would get a second entry.
        if (innerClient != null && innerClient.getClientConfiguration().getUserAgent() != null) {
            allHeaders.putIfAbsent("User-Agent", innerClient.getClientConfiguration().getUserAgent());
        }
        request.setHeaders(allHeaders);
        request.setParameters(allParameters);
        request.setContent(inputStream);
        request.setContentLength(inputSize);
        // With a stream and size -1, chunked is true. With a stream and size 100, it follows the
        // flag. With no stream, it follows the flag whatever the size.
        request.setUseChunkEncoding(useChunkEncoding || (inputStream != null && inputSize < 0));
        request.setOriginalRequest(originalRequest);
        return request;
    }
}
