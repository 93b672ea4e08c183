/*
 * Sends a login call. The request's JSON body from toBody() is POSTed to its endpoint and resource
 * path, and the response is parsed by loginResponseParser.
 */
package com.fenvitor.transport.internal;

import static com.fenvitor.transport.common.parser.ResponseParsers.loginResponseParser;
import static com.fenvitor.transport.common.utils.CodingUtils.assertParameterNotNull;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.LoginResult;

/**
 * User Operations
 */
public class UserOperation extends Operation {
    public UserOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    /**
     * Asserts the request, its endpoint and its resource path are non-null before building. Unlike
     * the ObjectOperation calls, this uses the two-argument doOperation form.
     */
    public GenericResult<LoginResult> login(LoginRequest request) {
        assertParameterNotNull(request, "optionsRequest");
        assertParameterNotNull(request.getEndpoint(), "optionsRequest.Endpoint");
        assertParameterNotNull(request.getResourcePath(), "optionsRequest.ResourcePath");

        // The serialized login body is wrapped as a fixed-length stream so it can be passed to
        // setInputStreamWithLength.
        FixedLengthInputStream inputStream = bodyStream(request.toBody());

        RequestMessage httpRequest = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(request))
                .setResourcePath(request.getResourcePath())
                .setMethod(HttpMethod.POST)
                .setInputStreamWithLength(inputStream)
                .setOriginalRequest(request)
                .addHeader("content-type", "application/json")
                .build();

        return doOperation(httpRequest, loginResponseParser);
    }
}
