package com.fenvitor.infra.api.transporter.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Data;

/**
 * Envelope of every transporter reply: {code, message, data}, code 1 meaning success.
 */
@Data
public class TransporterResult<T> {
    public static final int SUCCESS = 1;

    private Integer code;
    private String message;
    private T data;

    @JsonIgnore
    public boolean isSuccessful() {
        return Objects.equals(code, SUCCESS);
    }
}
