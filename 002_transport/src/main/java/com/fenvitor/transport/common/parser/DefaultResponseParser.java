/*
 * Turns a response into a GenericResult of the type fixed at construction by reading its JSON body
 * with the shared ObjectMapper. An unsuccessful response and a body that fails to parse both yield
 * null, so the return value alone cannot tell them apart. The response is closed on every path.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.utils.ObjectMapperUtils;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.GenericResult;
import com.fasterxml.jackson.core.type.TypeReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResponseParser<A> implements ResponseParser<GenericResult<A>> {

    private static final Logger log = LoggerFactory.getLogger(DefaultResponseParser.class);

    /**
     * Carries the full generic type, including the inner A, so Jackson can build the nested
     * payload instead of filling it with untyped maps.
     */
    private final TypeReference<GenericResult<A>> typeReference;

    @Override
    public GenericResult<A> parse(ResponseMessage response) {
        try {
            if (!response.isSuccessful()) {
                return null;
            }
            return ObjectMapperUtils.objectMapper.readValue(response.getBody(), typeReference);
        } catch (Exception e) {
            log.error("return result parse error {}", response, e);
            return null;
        } finally {
            // Runs after readValue has consumed the body, so closing here never cuts the read
            // short.
            TransportUtils.safeCloseResponse(response);
        }

    }

    public DefaultResponseParser(TypeReference<GenericResult<A>> typeReference) {
        this.typeReference = typeReference;
    }
}
