package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * Declares no fields: the answer only tells the client that the exit was accepted.
 */
@Data
@Schema(name = "服务退出返回实体")
public class ExitResponse {

}
