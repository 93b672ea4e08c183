/*
 * Generic reply envelope for the net-disk endpoints, with one factory for successful replies.
 */
package com.fenvitor.infra.model;

import lombok.Data;

/**
 * Paged/list payload wrapper of the net-disk endpoints: {code, message, data}.
 */
@Data
public class ResponseData<T> {
    private Integer code;
    private String message;
    private T data;

    /**
     * The code and message always come from SUCCESS; data is set as given, so a null payload is
     * allowed.
     */
    public static <T> ResponseData<T> ok(T data) {
        ResponseData<T> responseData = new ResponseData<>();
        responseData.setCode(ResultCodeEnum.SUCCESS.getCode());
        responseData.setMessage(ResultCodeEnum.SUCCESS.getMessage());
        responseData.setData(data);
        return responseData;
    }
}
