/*
 * Empty response body returned by IUploadManager.abort; it carries no fields.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "文件忽略上传返回实体")
public class UploadFileAbortResponse {

}
