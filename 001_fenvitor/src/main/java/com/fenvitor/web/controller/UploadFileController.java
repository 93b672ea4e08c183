/*
 * Serves the upload-file endpoints that list the files of upload tasks and act on failed files by
 * retrying or abandoning their transfer. All three handlers forward to the upload manager and
 * return its response. Retry and abort are PUT requests that take validated JSON bodies.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.service.IUploadFileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 上传文件
@Tag(name = "上传文件")
@RestController
@RequestMapping("upload-file")
@CrossOrigin(origins = "*")
public class UploadFileController {
    private static final Logger log = LoggerFactory.getLogger(UploadFileController.class);

    @Resource
    private IUploadFileService iUploadFileService;

    /**
     * The upload manager that every handler in this class calls.
     */
    @Resource
    private IUploadManager iUploadManager;

    // 文件列表
    @Operation(summary = "文件列表")
    @GetMapping
    public UploadFileListResponse list(UploadFileListRequest request) {
        // The request binds from query parameters and, having no @Valid, is passed on without bean
        // validation.
        return iUploadManager.list(request);
    }

    // 失败文件重试
    @Operation(summary = "失败文件重试")
    @PutMapping("retry")
    public UploadFileRetryResponse retry(@RequestBody @Valid UploadFileRetryRequest request) {
        // The validated JSON body goes to the manager, and the manager's response is returned
        // unchanged.
        return iUploadManager.retry(request);
    }
    // 失败文件放弃传输
    @Operation(summary = "失败文件放弃传输")
    @PutMapping("abort")
    public UploadFileAbortResponse abort(@RequestBody @Valid UploadFileAbortRequest request) {
        // Abort mirrors retry: a PUT with a validated JSON body, answered straight from the
        // manager.
        return iUploadManager.abort(request);
    }

}
