package com.fenvitor.infra.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of every reply: {code, message, data}, code as in ResultCodeEnum. Farm managers answer in
 * the same shape.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {
    private Integer code;
    private String message;
    private T data;

    @JsonIgnore
    public boolean isSuccess() {
        return Objects.equals(code, ResultCodeEnum.SUCCESS.getCode());
    }
}
