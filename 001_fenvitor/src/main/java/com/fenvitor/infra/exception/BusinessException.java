package com.fenvitor.infra.exception;

import com.fenvitor.infra.model.ResultCodeEnum;

/**
 * A business failure: the code goes to the client as the result code, data as the result data.
 */
public class BusinessException extends RuntimeException {
    private final ResultCodeEnum codeEnum;
    private final Object data;

    public BusinessException(ResultCodeEnum codeEnum, Object data) {
        super(codeEnum.getMessage());
        this.codeEnum = codeEnum;
        this.data = data;
    }

    public ResultCodeEnum getCodeEnum() {
        return codeEnum;
    }

    public Object getData() {
        return data;
    }
}
