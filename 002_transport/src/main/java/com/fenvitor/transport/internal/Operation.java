/*
 * Common request execution for the operation subclasses, which build a RequestMessage and pass it
 * to doOperation. doOperation adds the credentials header unless the request is URL-signed,
 * installs the error handler, picks the retry strategy, sends through the shared ServiceClient and
 * parses the reply. It also settles who closes the response: it is closed here on any error or
 * when it is not kept open; otherwise the caller owns it through the result. getEndpoint and
 * bodyStream help subclasses build the target and a JSON body.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.ExecutionContext;
import com.fenvitor.transport.common.comm.NoRetryStrategy;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.parser.ResponseParser;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.ObjectMapperUtils;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.ErrorResponseHandler;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.WebServiceRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;

/**
 * Base of the operations: sends a built request with the credentials' header and the error
 * handler, and parses the reply. A POST is not retried unless isRetryablePostRequest allows it.
 */
public abstract class Operation {
    /**
     * One stateless parser instance shared by all subclasses.
     */
    protected static final ResponseParsers.RequestIdResponseParser requestIdResponseParser =
            new ResponseParsers.RequestIdResponseParser();

    private final ServiceClient client;
    protected final CredentialsProvider credsProvider;

    protected Operation(ServiceClient client, CredentialsProvider credsProvider) {
        this.client = client;
        this.credsProvider = credsProvider;
    }

    protected ServiceClient getInnerClient() {
        return client;
    }

    /**
     * The request's endpoint; "host:port" without a scheme means http.
     */
    protected URI getEndpoint(WebServiceRequest request) {
        String endpoint = request.getEndpoint().trim();
        if (!endpoint.contains("://")) {
            endpoint = "http://" + endpoint;
        }
        // URI.create throws IllegalArgumentException for a malformed endpoint.
        return URI.create(endpoint);
    }

    /**
     * The body as JSON with its exact length.
     */
    protected FixedLengthInputStream bodyStream(Map<String, Object> body) {
        try {
            byte[] bytes = ObjectMapperUtils.objectMapper.writeValueAsBytes(body);
            // The stream carries the exact serialized length, so the body's content length is
            // known before sending.
            return new FixedLengthInputStream(new ByteArrayInputStream(bytes), bytes.length);
        } catch (JsonProcessingException e) {
            throw new TransportException("Cannot serialize request body: ", e);
        }
    }

    /**
     * Subclasses may override this to let chosen POST requests be retried; by default each POST is
     * sent once.
     */
    protected boolean isRetryablePostRequest(WebServiceRequest request) {
        return false;
    }

    protected <T> T doOperation(RequestMessage request, ResponseParser<T> parser) {
        return doOperation(request, parser, false);
    }

    /**
     * @param keepResponseOpen leave the response open for the caller (a content stream) or for a
     *                         parser that closes it itself
     */
    protected <T> T doOperation(RequestMessage request, ResponseParser<T> parser, boolean keepResponseOpen) {
        if (!request.isUseUrlSignature()) {
            Credentials credentials = credsProvider.getCredentials();
            // The header is skipped when the name is null or empty or the token is null; its name
            // is whatever the credentials give.
            if (credentials.getName() != null && !credentials.getName().isEmpty() && credentials.getToken() != null) {
                request.addHeader(credentials.getName(), credentials.getToken());
            }
        }
        ExecutionContext context = new ExecutionContext();
        context.getResponseHandlers().add(new ErrorResponseHandler());
        // The hook receives the original request, not the built message.
        if (request.getMethod() == HttpMethod.POST && !isRetryablePostRequest(request.getOriginalRequest())) {
            context.setRetryStrategy(new NoRetryStrategy());
        }
        ResponseMessage response = client.sendRequest(request, context);
        boolean close = !keepResponseOpen;
        try {
            T result = parser.parse(response);
            // A null parse result is treated as an unexpected reply, and the response is closed
            // even when keepResponseOpen was requested.
            if (result == null) {
                close = true;
                throw new TransportException("Unexpected response with status " + response.getStatusCode(),
                        String.valueOf(response.getStatusCode()));
            }
            // A result that has no response yet gets this one, so the caller can reach it and
            // close it when it was kept open.
            if (result instanceof GenericResult && ((GenericResult<?>) result).getResponse() == null) {
                ((GenericResult<?>) result).setResponse(response);
            }
            return result;
        } catch (RuntimeException e) {
            // Any runtime exception from parsing closes the response before it propagates, so the
            // connection is not left open.
            close = true;
            throw e;
        } finally {
            if (close) {
                TransportUtils.safeCloseResponse(response);
            }
        }
    }
}
