package com.fenvitor.infra.api.hippo.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Data;

/**
 * Inner envelope written by the called service, code 0 meaning success. Most services put the
 * error text in msg; xneo-console puts it in message.
 */
@Data
public class ResultSweater<T> {
    public static final int SUCCESS = 0;

    private Integer code;
    private String msg;
    private String message;
    private T data;

    @JsonIgnore
    public boolean isSuccess() {
        return Objects.equals(code, SUCCESS);
    }
}
