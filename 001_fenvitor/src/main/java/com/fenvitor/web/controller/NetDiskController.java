/*
 * Exposes net-disk operations under the netdisk path as REST endpoints, each passing straight
 * through to the injected INetDiskManager. Listing, folder creation, deletion and stat act on
 * stored files. The upload endpoints page, pause, resume and delete upload tasks and their
 * individual files. The download and transferok endpoints page tasks and list one task's files,
 * and task creation and key-frame lookup complete the set. Some handlers wrap results in
 * ResponseData.ok, while others return the manager's object or nothing, so clients see two
 * response shapes.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.model.ResponseData;
import com.fenvitor.web.controller.model.CreateFolderRequest;
import com.fenvitor.web.controller.model.DeleteResFileRequest;
import com.fenvitor.web.controller.model.DeleteUploadFileRequest;
import com.fenvitor.web.controller.model.DeleteUploadRequest;
import com.fenvitor.web.controller.model.FindKeyFrameRequest;
import com.fenvitor.web.controller.model.FindKeyFrameResponse;
import com.fenvitor.web.controller.model.FindListRequest;
import com.fenvitor.web.controller.model.FindListResponse;
import com.fenvitor.web.controller.model.FindLoadListResponse;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.NetDiskListRequest;
import com.fenvitor.web.controller.model.NetDiskListResponse;
import com.fenvitor.web.controller.model.NetDiskTaskRequest;
import com.fenvitor.web.controller.model.PauseUploadFileRequest;
import com.fenvitor.web.controller.model.PauseUploadRequest;
import com.fenvitor.web.controller.model.ResumeUploadFileRequest;
import com.fenvitor.web.controller.model.ResumeUploadRequest;
import com.fenvitor.web.controller.model.StatResFileRequest;
import com.fenvitor.web.manager.INetDiskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 网盘
 */
@Tag(name="网盘")
@RestController
@RequestMapping("netdisk")
public class NetDiskController {
    private static final Logger log = LoggerFactory.getLogger(NetDiskController.class);
    /**
     * Every handler delegates to this one manager and adds no logic of its own.
     */
    @Resource
    private INetDiskManager netDiskManager;

    @Operation(summary = "网盘列表")
    @GetMapping
    public NetDiskListResponse list(NetDiskListRequest request) {
        return netDiskManager.list(request);
    }
    @Operation(summary = "新建文件夹")
    @PostMapping
    public void folder(@RequestBody @Valid CreateFolderRequest request) {
        netDiskManager.createFolder(request);
    }
    /**
     * This is a DELETE with a JSON body; with no sub-path it shares /netdisk with list and folder,
     * and the HTTP method tells them apart.
     */
    @Operation(summary = "删除")
    @DeleteMapping
    public void delete(@RequestBody @Valid DeleteResFileRequest request) {
        netDiskManager.delete(request);
    }
    /**
     * Like list, stat binds query parameters without validation and returns the manager's response
     * unwrapped.
     */
    @Operation(summary = "属性")
    @GetMapping("stat")
    public StatResourceFileResponse stat(StatResFileRequest request) {
        return netDiskManager.stat(request);
    }
    /**
     * Pages upload tasks, and the page is wrapped in ResponseData.ok.
     */
    @Operation(summary = "上传列表")
    @GetMapping("upload")
    public ResponseData<FindListResponse> findUploadList(@Valid FindListRequest request) {
        FindListResponse response = netDiskManager.uploadTaskPageList(request);
        return ResponseData.ok(response);
    }

    /**
     * Pause, resume and delete act on whole upload tasks, while the file variants further down act
     * on chosen files within tasks.
     */
    @Operation(summary = "上传暂停")
    @PutMapping("upload/pause")
    public void pauseUpload(@RequestBody @Valid PauseUploadRequest request) {
        netDiskManager.pauseUploadTask(request);
    }

    @Operation(summary = "上传继续")
    @PutMapping("upload/resume")
    public void resumeUpload(@RequestBody @Valid ResumeUploadRequest request) {
        netDiskManager.resumeUploadTask(request);
    }

    @Operation(summary = "删除任务")
    @DeleteMapping("upload")
    public void deleteUpload(@RequestBody @Valid DeleteUploadRequest request) {
        netDiskManager.deleteUploadTask(request);
    }

    /**
     * Each of the three file-level endpoints takes its own request type and maps to a path ending
     * in /file.
     */
    @Operation(summary = "文件上传暂停")
    @PutMapping("upload/pause/file")
    public void pauseFiles(@RequestBody @Valid PauseUploadFileRequest request) {
        netDiskManager.pauseFiles(request);
    }
    @Operation(summary = "文件上传继续")
    @PutMapping("upload/resume/file")
    public void resumeFiles(@RequestBody @Valid ResumeUploadFileRequest request) {
        netDiskManager.resumeFiles(request);
    }
    @Operation(summary = "文件删除上传")
    @DeleteMapping("upload/file")
    public void deleteFiles(@RequestBody @Valid  DeleteUploadFileRequest request) {
        netDiskManager.deleteFiles(request);
    }

    /**
     * The id path segment names one upload task, and the handler returns that task's files.
     */
    @GetMapping("/upload/{id}/files")
    public ResponseData<List<FindSonResponse>> findUploadSonList(@PathVariable("id") String id) {
        List<FindSonResponse> list = netDiskManager.uploadFiles(id);
        return ResponseData.ok(list);
    }

    /**
     * The paging path is plural "downloads", while the per-task file list below uses singular
     * "download".
     */
    @GetMapping("downloads")
    public ResponseData<FindListResponse> findDownloadsList(@Valid FindListRequest request) {
        FindListResponse response = netDiskManager.downloadTaskPageList(request);
        return ResponseData.ok(response);
    }

    @GetMapping("/download/{id}/files")
    public ResponseData<List<FindSonResponse>> findDownloadSonList(@PathVariable("id") String id) {
        List<FindSonResponse> list = netDiskManager.downloadFiles(id);
        return ResponseData.ok(list);
    }

    /**
     * Completed transfers return FindLoadListResponse rather than FindListResponse, and their
     * files come from netDiskManager.files instead of uploadFiles or downloadFiles.
     */
    @GetMapping("transferok")
    public ResponseData<FindLoadListResponse> findLoadList(@Valid FindListRequest request) {
        FindLoadListResponse response = netDiskManager.completeTaskPageList(request);
        return ResponseData.ok(response);
    }

    @GetMapping("/transferok/{id}/files")
    public ResponseData<List<FindSonResponse>> findLoadSonList(@PathVariable("id") String id) {
        List<FindSonResponse> list = netDiskManager.files(id);
        return ResponseData.ok(list);
    }

    @Operation(summary = "创建上传和下载任务")
    @PostMapping("task")
    public void createTask(@RequestBody @Valid NetDiskTaskRequest request) {
        // The request is logged through its toString before it is handed on.
        log.info("create net disk task: {}", request);
        netDiskManager.createTask(request);
    }

    @Operation(summary = "获取优先帧")
    @GetMapping("frames")
    public FindKeyFrameResponse getKeyFrame(@Valid FindKeyFrameRequest request) {
        // Key frames are fetched with a validated GET, and the request is logged first.
        log.info("获取优先帧: {}", request);
        return netDiskManager.getKeyFrame(request);
    }

}
