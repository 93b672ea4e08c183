/*
 * Serves the upload-task endpoints that list tasks, create one, cancel, pause, resume or delete a
 * selection, estimate duration and change priority. Every handler forwards to the upload manager,
 * which also backs the upload-file endpoints. The four state changes share one request type that
 * carries task ids and one response type. Each of them logs the ids before delegating, so the log
 * shows which tasks a client asked to change even if the manager later fails.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 上传任务
@Tag(name = "上传任务")
@RestController
@RequestMapping("upload-task")
@CrossOrigin(origins = "*")
public class UploadTaskController {
    private static final Logger log = LoggerFactory.getLogger(UploadTaskController.class);

    @Resource
    private IUploadManager iUploadManager;

    // 列表
    @Operation(summary = "列表")
    @GetMapping
    public List<UploadTaskModel> list() {
        // Returns the manager's list as given; the order is decided inside listWithSort, not here.
        return iUploadManager.listWithSort();
    }

    // 创建任务
    @Operation(summary = "创建任务")
    @PostMapping
    public CreateUploadTaskResponse create(@RequestBody @Valid CreateUploadTaskRequest request) {
        // The JSON body is validated before the manager creates the task.
        return iUploadManager.create(request);
    }

    // 取消任务
    @Operation(summary = "取消任务")
    @PutMapping("cancel")
    public EditUploadTaskResponse cancel(@RequestBody @Valid EditUploadTaskRequest request) {
        // Ids are logged before the call so the attempt is recorded even if cancelling fails.
        log.info("cancel task [{}]", request.getIds());
        return iUploadManager.cancel(request);
    }

    // 暂停任务
    @Operation(summary = "暂停任务")
    @PutMapping("pause")
    public EditUploadTaskResponse pause(@RequestBody @Valid EditUploadTaskRequest request) {
        log.info("pause task [{}]", request.getIds());
        return iUploadManager.pause(request);
    }

    // 继续任务
    @Operation(summary = "继续任务")
    @PutMapping("resume")
    public EditUploadTaskResponse resume(@RequestBody @Valid EditUploadTaskRequest request) {
        log.info("resume task [{}]", request.getIds());
        return iUploadManager.resume(request);
    }

    // 删除任务
    @Operation(summary = "删除任务")
    @PutMapping("delete")
    public EditUploadTaskResponse delete(@RequestBody @Valid EditUploadTaskRequest request) {
        // Delete is a PUT on delete with a body rather than an HTTP DELETE, unlike the result-file
        // task delete.
        log.info("delete task [{}]", request.getIds());
        return iUploadManager.delete(request);
    }

    // 时长预估
    @Operation(summary = "时长预估")
    @GetMapping("estimate")
    public EstimateResponse estimate() {
        // Takes no input, so whatever the estimate is based on is read inside the manager.
        return iUploadManager.estimate();
    }

    // 调整优先级
    @Operation(summary = "调整优先级")
    @PutMapping("priority")
    public PriorityUploadTaskResponse priority(@RequestBody @Valid PriorityUploadTaskRequest request) {
        // Priority changes skip the id logging used by the four state changes above.
        return iUploadManager.priority(request);
    }
}
