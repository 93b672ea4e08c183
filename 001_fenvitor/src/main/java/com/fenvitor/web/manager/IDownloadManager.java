/*
 * Declares the operations on download tasks. They cover scanning a task's files and reporting the
 * result, pausing, resuming, prioritising and deleting tasks, and archiving or finishing them.
 * Other operations update progress, preview results and thumbnails, and extract downloaded files.
 * Requests and responses use the controller model types, and persisted state is passed as
 * DownloadTaskBean and DownloadFileBean entities. The same scan, archive and finish shape appears
 * in INetDiskManager, and downloadFiles(String) is declared in both.
 */
package com.fenvitor.web.manager;

import com.fenvitor.infra.processor.ActiveDownloadProcessor;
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
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.nio.file.Path;
import java.util.List;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;

public interface IDownloadManager {

    DownloadJobResultFileResponse download(DownloadJobResultFileRequest request);

    /**
     * Exposes the IDownloadFileService that an implementation works with, so callers can reach
     * file-level operations directly.
     */
    IDownloadFileService downloadFileService();

    /**
     * scan takes the task id and a start time. scanSuccess receives the same id and start time
     * plus the resulting walk model. scanFailure receives the id with an error text instead.
     */
    void scan(String id, Long startTime);

    void scanSuccess(String id, Long startTime, DownloadFileWalkModel walkModel);

    void scanFailure(String id, String error);

    void pause(PauseDownloadResultTaskRequest request);

    void resume(ResumeDownloadResultTaskRequest request);

    void priority(PriorityDownloadResultTaskRequest request);

    void delete(DeleteDownloadResultTaskRequest request);

    void archive(DownloadTaskBean downloadTaskBean);

    void finish(DownloadTaskBean downloadTaskBean);

    ListDownloadResultTaskResponse list(ListDownloadResultTaskRequest request);

    List<DownloadTaskBean> listForResume();

    void resumeWorkspace();

    void updateProgress(DownloadTaskBean downloadTaskBean);

    List<PreviewDownloadResultResponse> preview(PreviewDownloadResultRequest request);

    /**
     * Returns the thumbnail as a Spring ResponseEntity wrapping an InputStreamResource, so the
     * body is streamed rather than returned as a model type.
     */
    ResponseEntity<InputStreamResource> previewThumbnail(PreviewThumbnailRequest request);

    PreviewNamesResponse previewNames(PreviewNamesRequest request);
    /**
     * Returns the ActiveDownloadMode type nested in ActiveDownloadProcessor, not a task bean.
     */
    ActiveDownloadProcessor.ActiveDownloadMode findByBigPriority();

    void syncState();

    DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto);

    void updateSubJobId(DownloadTaskBean downloadTaskBean);

    /**
     * The two extract overloads differ only in the type of their first parameter, NetDiskTaskBean
     * or DownloadTaskBean. A call passing a null literal there fails to compile as ambiguous
     * unless the argument is cast.
     */
    void extract(NetDiskTaskBean netDiskTaskBean, DownloadFileBean downloadFileBean, Path target, final Path downloaded);

    void extract(DownloadTaskBean downloadTaskBean, DownloadFileBean downloadFileBean, Path target, final Path downloaded);
    /**
     * Identifies the farm by its Integer id, unlike archive and finish, which take the whole bean.
     */
    void downloaded(Integer farmId, DownloadFileBean downloadFileBean);

    List<FindSonResponse> downloadFiles(String taskId);
}
