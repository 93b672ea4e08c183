package com.fenvitor.infra.api.hippo.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Data;

/**
 * Outer envelope of the platform gateway: {code, message, data}, code 1 meaning success. The data
 * is the called service's own envelope.
 */
@Data
public class ResultCoat<T> {
    public static final int SUCCESS = 1;

    private Integer code;
    private String message;
    private ResultSweater<T> data;

    @JsonIgnore
    public boolean isSuccess() {
        return Objects.equals(code, SUCCESS);
    }
}
