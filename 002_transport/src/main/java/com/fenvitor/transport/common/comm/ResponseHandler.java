/*
 * Hook that receives a ResponseMessage and may fail it by throwing TransportException.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.exception.TransportException;

public interface ResponseHandler {
    void handle(ResponseMessage response) throws TransportException;
}
