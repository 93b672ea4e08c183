/*
 * An in-memory ServiceClient for unit tests. sendRequestCore records each request, reads its body
 * into a byte array and passes both to a Handler lambda. Only the core send is overridden, so the
 * handler's response or IOException still goes through the base class's retry and error handling.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.comm.ServiceClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers requests in memory: the handler gets each request (body already read) and returns the
 * response or throws.
 */
class FakeServiceClient extends ServiceClient {
    interface Handler {
        ResponseMessage handle(RequestMessage request, byte[] body) throws IOException;
    }

    /**
     * A thread-safe list, so requests sent by parallel download tasks are all recorded and can be
     * read by index in the order they arrived.
     */
    final List<RequestMessage> requests = new CopyOnWriteArrayList<>();
    private final Handler handler;

    FakeServiceClient(ClientConfiguration config, Handler handler) {
        super(config);
        this.handler = handler;
    }

    @Override
    protected ResponseMessage sendRequestCore(RequestMessage request) throws IOException {
        requests.add(request);
        // The body is read before the handler runs, so handlers can assert on the bytes actually
        // sent; a request with no content gives an empty array.
        byte[] body = request.getContent() == null ? new byte[0] : request.getContent().readAllBytes();
        return handler.handle(request, body);
    }

    /**
     * Shorthand for a 200 response with a JSON content type.
     */
    static ResponseMessage json(String json) {
        return response(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static ResponseMessage response(int status, String contentType, byte[] body) {
        ResponseMessage response = new ResponseMessage();
        response.setStatusCode(status);
        // A null content type leaves the header out altogether.
        if (contentType != null) {
            response.addHeader("Content-Type", contentType);
        }
        response.setContent(new ByteArrayInputStream(body));
        return response;
    }

    /**
     * Nothing is pooled, so shutdown has nothing to release.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public String getConnectionPoolStats() {
        return "";
    }
}
