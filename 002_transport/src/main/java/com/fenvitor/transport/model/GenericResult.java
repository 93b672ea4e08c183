package com.fenvitor.transport.model;

import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Data;

/**
 * Envelope of every transporter reply: code 1 is success, 11 an invalid token, 12 too many
 * requests; any other code is a failure described by message.
 */
@Data
public class GenericResult<T> {
    public static final int SUCCESS = 1;

    private Integer code;
    private String message;
    private T data;

    @JsonIgnore
    protected ResponseMessage response;

    @JsonIgnore
    public boolean isSuccessful() {
        return Objects.equals(code, SUCCESS);
    }
}
