/*
 * Hook that receives a RequestMessage and may fail it by throwing TransportException.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.exception.TransportException;

public interface RequestHandler {
    void handle(RequestMessage request) throws TransportException;
}
