package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * Like UploadFileAbortResponse it declares no fields: a caller only learns that the call returned.
 */
@Data
@Schema(name = "失败文件重试返回实体")
public class UploadFileRetryResponse {

}
