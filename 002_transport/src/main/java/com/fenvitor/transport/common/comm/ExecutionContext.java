package com.fenvitor.transport.common.comm;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * How one request is sent: the handlers that check its response, and the retry strategy
 * (null uses the client's).
 */
@Data
public class ExecutionContext {
    private List<ResponseHandler> responseHandlers = new ArrayList<>();
    private RetryStrategy retryStrategy;
}
