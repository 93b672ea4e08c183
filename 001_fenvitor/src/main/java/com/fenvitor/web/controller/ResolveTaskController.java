/*
 * Exposes resolve-task lifecycle operations under the resolve-task path. Each handler passes its
 * validated request to the injected IResolveTaskManager and returns the manager's typed response
 * as it is. Creation and submission are POSTs, and the state changes (retry, pause, resume,
 * cancel, delete, priority) are PUTs with JSON bodies. Detail and list read query parameters.
 * @CrossOrigin with "*" lets browser pages from any origin call every endpoint here.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CancelResolveTaskRequest;
import com.fenvitor.web.controller.model.CancelResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.CreateResolveTaskResponse;
import com.fenvitor.web.controller.model.DeleteResolveTaskRequest;
import com.fenvitor.web.controller.model.DeleteResolveTaskResponse;
import com.fenvitor.web.controller.model.DetailResolveTaskRequest;
import com.fenvitor.web.controller.model.DetailResolveTaskResponse;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskResponse;
import com.fenvitor.web.controller.model.PauseResolveTaskRequest;
import com.fenvitor.web.controller.model.PauseResolveTaskResponse;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskResponse;
import com.fenvitor.web.controller.model.ResumeResolveTaskRequest;
import com.fenvitor.web.controller.model.ResumeResolveTaskResponse;
import com.fenvitor.web.controller.model.RetryResolveTaskRequest;
import com.fenvitor.web.controller.model.RetryResolveTaskResponse;
import com.fenvitor.web.controller.model.SubmitResolveTaskRequest;
import com.fenvitor.web.controller.model.SubmitResolveTaskResponse;
import com.fenvitor.web.manager.IResolveTaskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 解析任务
 */
@Tag(name="解析任务")
@RestController
@RequestMapping("resolve-task")
@CrossOrigin(origins = {"*"})
public class ResolveTaskController {

    private static final Logger log = LoggerFactory.getLogger(ResolveTaskController.class);

    // This manager is the only collaborator, and no handler adds logic around its calls.
    @Resource
    private IResolveTaskManager resolveTaskManager;

    // Creation posts to the base path, while submit posts to /submit with its own request and
    // response types.
    @Operation(summary = "创建任务")
    @PostMapping
    public CreateResolveTaskResponse create(@RequestBody @Valid CreateResolveTaskRequest request) {
        return resolveTaskManager.create(request);
    }
    // Retry, pause, resume and cancel each take a dedicated request body and return a matching
    // response type from the manager.
    @Operation(summary = "重新解析")
    @PutMapping("retry")
    public RetryResolveTaskResponse retry(@RequestBody @Valid RetryResolveTaskRequest request) {
        return resolveTaskManager.retry(request);
    }
    @Operation(summary = "暂停解析")
    @PutMapping("pause")
    public PauseResolveTaskResponse pause(@RequestBody @Valid PauseResolveTaskRequest request) {
        return resolveTaskManager.pause(request);
    }
    @Operation(summary = "继续解析")
    @PutMapping("resume")
    public ResumeResolveTaskResponse resume(@RequestBody @Valid ResumeResolveTaskRequest request) {
        return resolveTaskManager.resume(request);
    }
    @Operation(summary = "取消解析")
    @PutMapping("cancel")
    public CancelResolveTaskResponse cancel(@RequestBody @Valid CancelResolveTaskRequest request) {
        return resolveTaskManager.cancel(request);
    }
    // Deletion is mapped to PUT /delete rather than HTTP DELETE, so clients must send a PUT with a
    // JSON body.
    @Operation(summary = "删除解析")
    @PutMapping("delete")
    public DeleteResolveTaskResponse delete(@RequestBody @Valid DeleteResolveTaskRequest request) {
        return resolveTaskManager.delete(request);
    }
    // A priority change goes through the same PUT-with-body pattern as the other state changes.
    @Operation(summary = "调整解析优先级")
    @PutMapping("priority")
    public PriorityResolveTaskResponse priority(@RequestBody @Valid PriorityResolveTaskRequest request) {
        return resolveTaskManager.priority(request);
    }
    // GET handlers bind query parameters into the request object, and @Valid still checks them
    // before the manager runs.
    @Operation(summary = "解析详情")
    @GetMapping("detail")
    public DetailResolveTaskResponse detail(@Valid DetailResolveTaskRequest request) {
        return resolveTaskManager.detail(request);
    }
    @Operation(summary = "列表")
    @GetMapping
    public ListResolveTaskResponse list(@Valid ListResolveTaskRequest request) {
        return resolveTaskManager.list(request);
    }
    // The response is whatever SubmitResolveTaskResponse the manager builds, with no wrapping.
    @Operation(summary = "提交任务")
    @PostMapping("submit")
    public SubmitResolveTaskResponse submit(@RequestBody @Valid SubmitResolveTaskRequest request) {
        return resolveTaskManager.submit(request);

    }
}
