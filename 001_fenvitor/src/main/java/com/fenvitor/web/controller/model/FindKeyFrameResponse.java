/*
 * Response returning the found key frames as one string, with Lombok-generated accessors.
 */
package com.fenvitor.web.controller.model;

import lombok.Data;

@Data
public class FindKeyFrameResponse {

    private String keyFrames;
}
