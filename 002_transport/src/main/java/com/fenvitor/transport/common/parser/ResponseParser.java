/*
 * Converts one ResponseMessage into a typed result T.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.common.comm.ResponseMessage;

public interface ResponseParser<T>{

    T parse(ResponseMessage response);
}
