/*
 * Exposes the REST endpoints under result-file for download tasks of job result files. They
 * create, pause, resume, reprioritise, delete and list tasks, list a task's files, and preview
 * results, thumbnails or logs. Every handler makes one call to the injected download manager and
 * returns its result unchanged, so any task state, ordering or checks live there rather than here.
 * POST, PUT and DELETE bodies are read as JSON, while GET requests bind their fields from query
 * parameters. In both cases @Valid makes Spring reject a request whose constraints fail before the
 * manager is reached.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileResponse;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskResponse;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultResponse;
import com.fenvitor.web.controller.model.PreviewNamesRequest;
import com.fenvitor.web.controller.model.PreviewNamesResponse;
import com.fenvitor.web.controller.model.PreviewThumbnailRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.INetDiskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 结果文件
@Tag(name = "结果文件")
@RestController
@RequestMapping("result-file")
@CrossOrigin(origins = "*")
public class ResultFileController {
    private static final Logger log = LoggerFactory.getLogger(ResultFileController.class);

    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private INetDiskManager netDiskManager;

    // 下载
    @Operation(summary = "下载结果文件")
    @PostMapping("task")
    public DownloadJobResultFileResponse download(@RequestBody @Valid DownloadJobResultFileRequest request) {
        // The manager's response is returned as is and serialised to JSON for the client.
        return iDownloadManager.download(request);
    }
    // 暂停
    @Operation(summary = "暂停")
    @PutMapping("task/pause")
    public void pause(@RequestBody @Valid PauseDownloadResultTaskRequest request) {
        iDownloadManager.pause(request);
    }
    // 继续
    @Operation(summary = "继续")
    @PutMapping("task/resume")
    public void resume(@RequestBody @Valid ResumeDownloadResultTaskRequest request) {
        iDownloadManager.resume(request);
    }
    // 调整优先级
    @Operation(summary = "调整优先级")
    @PutMapping("task/priority")
    public void priority(@RequestBody @Valid PriorityDownloadResultTaskRequest request) {
        iDownloadManager.priority(request);
    }
    // 删除
    @Operation(summary = "删除")
    @DeleteMapping("task")
    public void delete(@RequestBody @Valid DeleteDownloadResultTaskRequest request) {
        // The task selection arrives in a JSON body even though this is a DELETE, so clients must
        // send a body with the request; a void handler answers with an empty 200.
        iDownloadManager.delete(request);
    }
    // 列表
    @Operation(summary = "列表")
    @GetMapping("task")
    public ListDownloadResultTaskResponse list(@Valid ListDownloadResultTaskRequest request) {
        // Without @RequestBody, Spring fills the request object from query parameters of matching
        // names and validates it before the manager runs.
        return iDownloadManager.list(request);
    }
    // 文件列表
    @Operation(summary = "文件列表")
    @GetMapping("/task/{id}/files")
    public List<FindSonResponse> listFiles(@PathVariable("id") String id) {
        // The id is taken from the URL path as a raw string and handed on with no check here.
        return iDownloadManager.downloadFiles(id);
    }
    // 预览
    @Operation(summary = "预览")
    @GetMapping("task/preview")
    public List<PreviewDownloadResultResponse> preview(@Valid PreviewDownloadResultRequest request) {
        return iDownloadManager.preview(request);
    }
    // 预览缩略图或日志
    @Operation(summary = "预览缩略图或日志")
    @PostMapping("task/preview/thumbnail")
    public ResponseEntity<InputStreamResource> previewThumbnail(@RequestBody @Valid PreviewThumbnailRequest request) {
        // The manager builds the whole ResponseEntity, so the status, headers such as the content
        // type, and the body stream all come from it; Spring copies the stream into the response.
        return iDownloadManager.previewThumbnail(request);
    }
    // 缩略图的文件名列表
    @Operation(summary = "缩略图的文件名列表")
    @GetMapping("task/preview/names")
    public PreviewNamesResponse previewNames(@Valid PreviewNamesRequest request) {
        // Like the other GET endpoints, the parameters bind from the query string and pass
        // validation first.
        return iDownloadManager.previewNames(request);
    }
}
