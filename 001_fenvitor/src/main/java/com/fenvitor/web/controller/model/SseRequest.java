/*
 * Holds one required, non-blank user id; unlike its neighbours, it carries no @Schema annotation.
 */
package com.fenvitor.web.controller.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SseRequest {

    @NotBlank
    private String userId;

}
