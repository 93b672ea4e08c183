/*
 * Request holding frame data as one string, with Lombok accessors.
 */
package com.fenvitor.web.controller.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class FindKeyFrameRequest {

    /**
     * When Jakarta Validation runs, a null value fails this check.
     */
    @NotNull
    private String frames;
}
