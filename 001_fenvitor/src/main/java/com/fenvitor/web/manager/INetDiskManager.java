/*
 * Declares the operations of the net disk manager. Resource operations are listing, folder
 * creation, deletion and stat. Upload and download tasks can be scanned, created, started, paged,
 * paused, resumed and deleted as whole tasks or as single files. Scans report through
 * scanProgress, scanSuccess and scanFailure, keyed by task id. Farm ids select a
 * TransporterSelector.TransporterInfo, and tasks persist as NetDiskTaskBean.
 */
package com.fenvitor.web.manager;

import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.utils.TransporterSelector;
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
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;

import java.util.List;

public interface INetDiskManager {
    NetDiskListResponse list(NetDiskListRequest request);

    void createFolder(CreateFolderRequest request);

    void delete(DeleteResFileRequest request);

    StatResourceFileResponse stat(StatResFileRequest request);

    void scan(String id, Long startTime);

    /**
     * Progress is reported only with an UploadFileWalkModel, while completion has overloads for
     * both upload and download walk models.
     */
    void scanProgress(String id, UploadFileWalkModel uploadFileWalkModel);

    /**
     * The scanSuccess overloads differ only in walk model type. Passing a null literal as the
     * third argument is ambiguous at compile time unless it is cast.
     */
    void scanSuccess(String id, Long startTime, UploadFileWalkModel walkModel);

    void scanSuccess(String id, Long startTime, DownloadFileWalkModel walkModel);

    void scanFailure(String id, String error);

    /**
     * Keyed by the task id, while resumeWorkspace and listForResume take the user id.
     */
    void startUpload(String taskId);

    void createTask(NetDiskTaskRequest request);

    /**
     * Resolves a farm id to the TransporterInfo type nested in TransporterSelector.
     */
    TransporterSelector.TransporterInfo transporterInfo(final Integer farmId);

    /**
     * Upload and download task lists share FindListRequest and FindListResponse.
     * completeTaskPageList takes the same request but returns FindLoadListResponse.
     */
    FindListResponse uploadTaskPageList(FindListRequest request);

    void pauseUploadTask(PauseUploadRequest request);

    void resumeUploadTask(ResumeUploadRequest request);

    void deleteUploadTask(DeleteUploadRequest request);

    /**
     * These file-level methods mirror pauseUploadTask, resumeUploadTask and deleteUploadTask but
     * take the per-file request types.
     */
    void pauseFiles(PauseUploadFileRequest request);

    void resumeFiles(ResumeUploadFileRequest request);

    void deleteFiles(DeleteUploadFileRequest request);

    FindListResponse downloadTaskPageList(FindListRequest request);

    FindLoadListResponse completeTaskPageList(FindListRequest request);

    /**
     * uploadFiles, downloadFiles and files all take a task id and return FindSonResponse lists.
     * downloadFiles matches the signature in IDownloadManager.
     */
    List<FindSonResponse> uploadFiles(String taskId);
    List<FindSonResponse> downloadFiles(String taskId);

    List<FindSonResponse> files(String taskId);

    List<NetDiskTaskBean> listForResume(String userId);

    void archive(NetDiskTaskBean netDiskTaskBean);

    void finish(NetDiskTaskBean netDiskTaskBean);

    void updateProgress(NetDiskTaskBean netDiskTaskBean);

    void resumeWorkspace(String userId);

    /**
     * 获取关键帧
     */
    FindKeyFrameResponse getKeyFrame(FindKeyFrameRequest request);

    /**
     * Takes an upload walk model together with a farm id and an Integer type, and returns nothing.
     */
    void uploadPlan(UploadFileWalkModel walkModel, Integer farmId, Integer type);

    /**
     * The result is a plain boolean. The task is given by its String id, the farm by its Integer
     * id.
     */
    boolean resultFilesDownloaded(final Integer farmId, String taskId, List<DownloadFileBean> notDownloaded);
}
