/*
 * Checks each transport response for service-level errors. Only an HTTP 200 response is examined:
 * its body is parsed as a GenericResult, and result code 11 or 12 is turned into a
 * TransportException built by ExceptionFactory. Code 12 first pauses the calling thread for five
 * seconds. Every other status and every other code returns normally.
 */
package com.fenvitor.transport.internal.support;

import com.fenvitor.transport.common.comm.ResponseHandler;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.utils.ObjectMapperUtils;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.GenericResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误处理
 *
 */
public class ErrorResponseHandler implements ResponseHandler {
    private static final Logger log = LoggerFactory.getLogger(ErrorResponseHandler.class);

    @Override
    public void handle(ResponseMessage response) throws TransportException {

        // Non-200 statuses are not inspected here at all, so they return normally.
        if (response.getStatusCode() == 200) {
            try {
                // A body that fails to parse is logged below and then passes through without
                // an exception.
                GenericResult result = ObjectMapperUtils.objectMapper.readValue(response.getBody(), GenericResult.class);

                // 令牌无效
                if (Objects.equals(result.getCode(), 11)) {
                    log.error("invalid token: {}", result);
                    // The flag is false here, while the code-12 path passes true for its retryable
                    // error.
                    throw ExceptionFactory.createException(result, false);
                }

                // 请求过多，等待后抛出可重试异常
                if (Objects.equals(result.getCode(), 12)) {
                    log.error("Too Many Requests {}", result);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the caller; the exception below is still
                        // thrown even when the sleep is cut short.
                        Thread.currentThread().interrupt();
                    }
                    throw ExceptionFactory.createException(result, true);
                }
            } catch (JsonProcessingException e) {
                log.error("remote response parse error {}", response.getBody());
            }
        }
    }
}
