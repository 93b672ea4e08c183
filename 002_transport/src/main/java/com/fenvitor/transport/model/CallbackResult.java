/*
 * Lets a result carry a callback's response body as a stream that can be read or replaced.
 */
package com.fenvitor.transport.model;

import java.io.InputStream;

public interface CallbackResult {
    InputStream getCallbackResponseBody();

    void setCallbackResponseBody(InputStream callbackResponseBody);
}
