/*
 * Connects the net-disk web endpoints to a remote file transporter and to local records of
 * transfer tasks. Browsing, folder creation, deletion, stat and plan calls work the same way: each
 * looks up a farm's endpoint and JWT through TransporterSelector, then sends one request to
 * TransporterApi, and most of them log and absorb any failure. Transfer tasks are saved as
 * NetDiskTaskBean rows and passed to NetDiskProcessorHolder together with this manager, whose
 * scan, progress, finish and archive methods delegate to the task service. A task whose remoteId
 * is 0 is an upload and any other is a download. That split decides state codes, file listings,
 * pause, resume, delete and archive handling.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFilesRequest;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.FileClassify;
import com.fenvitor.infra.processor.NetDiskProcessorHolder;
import com.fenvitor.infra.processor.NetDiskScanDownloadProcessor;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.TransporterSelector.TransporterInfo;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.CreateFolderRequest;
import com.fenvitor.web.controller.model.DeleteResFileRequest;
import com.fenvitor.web.controller.model.DeleteUploadFileRequest;
import com.fenvitor.web.controller.model.DeleteUploadRequest;
import com.fenvitor.web.controller.model.FindKeyFrameRequest;
import com.fenvitor.web.controller.model.FindKeyFrameResponse;
import com.fenvitor.web.controller.model.FindListModel;
import com.fenvitor.web.controller.model.FindListRequest;
import com.fenvitor.web.controller.model.FindListResponse;
import com.fenvitor.web.controller.model.FindLoadListModel;
import com.fenvitor.web.controller.model.FindLoadListResponse;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.NetDiskFileModel;
import com.fenvitor.web.controller.model.NetDiskListRequest;
import com.fenvitor.web.controller.model.NetDiskListResponse;
import com.fenvitor.web.controller.model.NetDiskTaskRequest;
import com.fenvitor.web.controller.model.PauseUploadFileRequest;
import com.fenvitor.web.controller.model.PauseUploadRequest;
import com.fenvitor.web.controller.model.ResumeUploadFileRequest;
import com.fenvitor.web.controller.model.ResumeUploadRequest;
import com.fenvitor.web.controller.model.StatResFileRequest;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.INetDiskTaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.util.FrameUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose injected services split the work: the task service owns task rows, the
 * upload and download file services own per-file rows, and the selector and API handle remote
 * calls.
 */
@Component
public class NetDiskManagerImpl implements INetDiskManager {

    /**
     * Failures in the remote calls below are logged here and not rethrown, so callers see an
     * empty, null or false result instead of an exception.
     */
    private final static Logger log = LoggerFactory.getLogger(NetDiskManagerImpl.class);
    @Resource
    private INetDiskTaskService iNetDiskTaskService;

    @Resource
    private TransporterApi transporterApi;

    /**
     * Resolves a farm id, and optionally an auth token, to the endpoint and JWT that every
     * TransporterApi call needs.
     */
    @Resource
    private TransporterSelector transporterSelector;

    @Resource
    private IDownloadFileService iDownloadFileService;
    /**
     * Per-task upload file storage. createTask calls createTable on it for every new task, uploads
     * and downloads alike.
     */
    @Resource
    private IUploadFileService iUploadFileService;

    @Resource
    private IDownloadTaskService iDownloadTaskService;


    /**
     * Lists one level of the remote tree. When request.isResult() is false it lists resource files
     * under the given id; otherwise it lists result files. Any exception, including a non-numeric
     * type string, is logged and gives an empty list.
     */
    @Override
    public NetDiskListResponse list(NetDiskListRequest request) {
        NetDiskListResponse response = new NetDiskListResponse();
        List<NetDiskFileModel> netDiskFileModels = new ArrayList<>();
        try {
            // The two-argument selector call passes the request's auth token along with the farm
            // id.
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(request.getAuthToken(), request.getFarmId());
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            if (!request.isResult()) {
                SubFilesRequest subFilesRequest = new SubFilesRequest();
                subFilesRequest.setId(request.getId());
                subFilesRequest.setAssetRoot(request.getAssetRoot());
                List<FileMode> fileModes = transporterApi.subFiles(endpoint, JWTToken, subFilesRequest);
                // An empty or null listing returns before setList, so the response carries no list
                // in that case.
                if (CollectionUtils.isEmpty(fileModes) || (fileModes.size() == 0)) {
                    return response;
                }
                // not get result files assert root
                List<FileMode> newFileModes;
                // At the root (id 0), every entry except "Images" is sorted by name. The "Images"
                // entry, if present, is re-typed to "3" and appended last. For example, [Images,
                // b, a] becomes [a, b, Images(type 3)]. Below the root, the server's order is
                // kept.
                if (request.getId() == 0) {
                    newFileModes = fileModes.stream()
                            .filter(fileMode -> !"Images".equals(fileMode.getName()))
                            .sorted(Comparator.comparing(FileMode::getName))
                            .collect(Collectors.toList());
                    // append get result files in assert root place
                    FileMode imageFileMode = fileModes.stream()
                            .filter(fileMode -> "Images".equals(fileMode.getName()))
                            .findFirst().orElse(null);
                    if (imageFileMode != null) {
                        imageFileMode.setType("3");
                        newFileModes.add(imageFileMode);
                    }
                } else {
                    newFileModes = fileModes;
                }
                netDiskFileModels = newFileModes.stream().map(fileMode -> {
                    NetDiskFileModel netDiskFileModel = new NetDiskFileModel();
                    // An entry without an id becomes a label-only node with id "0". It gets no
                    // parent, type, size or time.
                    if (fileMode.getId() == null) {
                        netDiskFileModel.setId("0");
                        netDiskFileModel.setLabel(fileMode.getName());
                        return netDiskFileModel;
                    }
                    netDiskFileModel.setId(fileMode.getId().toString());
                    netDiskFileModel.setLabel(fileMode.getName());
                    netDiskFileModel.setParentId(fileMode.getParent());
                    // The type string must parse as an integer. A NumberFormatException aborts the
                    // whole mapping and is caught below, which leaves the list empty.
                    netDiskFileModel.setType(Integer.parseInt(fileMode.getType()));
                    netDiskFileModel.setSize(fileMode.getSize());
                    if (fileMode.getNum() != null) {
                        netDiskFileModel.setNum(fileMode.getNum());
                    } else {
                        netDiskFileModel.setNum("");
                    }
                    // Modification time is preferred. When it is null, the creation time is
                    // formatted instead.
                    if (fileMode.getModified() != null) {
                        netDiskFileModel.setModtime(DateTimeUtils.format19(fileMode.getModified()));
                    } else {
                        netDiskFileModel.setModtime(DateTimeUtils.format19(fileMode.getCreatedAt()));
                    }
                    netDiskFileModel.setJob("");
                    netDiskFileModel.setGroup("");
                    return netDiskFileModel;
                }).collect(Collectors.toList());
            } else {
                // result file
                ListResultFilesRequest listResultFilesRequest = new ListResultFilesRequest();
                // Only one request is made: the first page from start id 0 with a count of 100 and
                // type 1. No further pages are fetched here.
                listResultFilesRequest.setId(request.getId().longValue());
                listResultFilesRequest.setStartId(0L);
                listResultFilesRequest.setCount(100);
                listResultFilesRequest.setType(1);
                // Result-file entries always take their time from createTime. Job, file type and
                // group fall back to "" when their sources are null.
                List<ResultFileModelBean> resultFileModelBeans = transporterApi.subResultFiles(endpoint, JWTToken, listResultFilesRequest);
                if (CollectionUtils.isEmpty(resultFileModelBeans) || (resultFileModelBeans.size() == 0)) {
                    return response;
                }
                netDiskFileModels = resultFileModelBeans.stream().map(resultFileModelBean -> {
                    NetDiskFileModel netDiskFileModel = new NetDiskFileModel();
                    netDiskFileModel.setId(resultFileModelBean.getId().toString());
                    netDiskFileModel.setLabel(resultFileModelBean.getName());
                    netDiskFileModel.setParentId(resultFileModelBean.getParent());
                    netDiskFileModel.setType(Integer.parseInt(resultFileModelBean.getType()));
                    netDiskFileModel.setSize(resultFileModelBean.getSize());
                    if (resultFileModelBean.getNumber() != null) {
                        netDiskFileModel.setNum(resultFileModelBean.getNumber());
                    } else {
                        netDiskFileModel.setNum("");
                    }
                    netDiskFileModel.setModtime(DateTimeUtils.format19(resultFileModelBean.getCreateTime()));
                    if (resultFileModelBean.getJobId() != null) {
                        netDiskFileModel.setJob(resultFileModelBean.getJobId().toString());
                    } else {
                        netDiskFileModel.setJob("");
                    }
                    if (resultFileModelBean.getResultType() != null) {
                        netDiskFileModel.setFileType(resultFileModelBean.getResultType().toString());
                    } else {
                        netDiskFileModel.setFileType("");
                    }
                    if (resultFileModelBean.getGroupId() != null) {
                        netDiskFileModel.setGroup(resultFileModelBean.getGroupId().toString());
                    } else {
                        netDiskFileModel.setGroup("");
                    }
                    return netDiskFileModel;
                }).collect(Collectors.toList());
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            log.error("net-disk list error: {}", e.getMessage());
        }
        response.setList(netDiskFileModels);
        return response;
    }

    /**
     * Creates a folder named request.getName() under parent request.getId(). Failures are only
     * logged, so the caller cannot tell whether the folder was made.
     */
    @Override
    public void createFolder(CreateFolderRequest request) {
        try {
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(request.getAuthToken(), request.getFarmId());
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            MkdirResourceFileRequest mkdirResourceFileRequest = new MkdirResourceFileRequest();
            mkdirResourceFileRequest.setParent(request.getId());
            mkdirResourceFileRequest.setName(request.getName());
            transporterApi.mkdir(endpoint, JWTToken, mkdirResourceFileRequest);
        } catch (Exception e) {
            log.error("net-disk createFolder error: {}", e.getMessage());
        }
    }

    /**
     * Forwards the request's file mode list unchanged as a single remote delete. Errors are logged
     * and swallowed.
     */
    @Override
    public void delete(DeleteResFileRequest request) {
        try {
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(request.getAuthToken(), request.getFarmId());
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            DeleteResourceFileRequest deleteResourceFileRequest = new DeleteResourceFileRequest();
            deleteResourceFileRequest.setFileModeList(request.getFileModeList());
            transporterApi.delete(endpoint, JWTToken, deleteResourceFileRequest);
        } catch (Exception e) {
            log.error("net-disk delete error: {}", e.getMessage());
        }
    }

    /**
     * Looks up one remote entry by id, type and name. It uses the single-argument selector lookup,
     * without an auth token. On any exception it returns null, and createTask relies on that null
     * check.
     */
    @Override
    public StatResourceFileResponse stat(StatResFileRequest request) {
        try {
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(request.getFarmId());
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            StatResourceFileRequest statResourceFileRequest = new StatResourceFileRequest();
            // request.getId() is widened to Long because the remote request takes a long id.
            statResourceFileRequest.setId(Long.valueOf(request.getId()));
            statResourceFileRequest.setType(request.getType());
            statResourceFileRequest.setName(request.getName());
            return transporterApi.stat(endpoint, JWTToken, statResourceFileRequest);
        } catch (Exception e) {
            log.error("net-disk delete error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The scan callbacks below delegate directly to the task service. Processors reach them
     * through the manager passed into NetDiskProcessorHolder.
     */
    @Override
    public void scan(String id, Long startTime) {
        iNetDiskTaskService.scan(id, startTime);
    }

    @Override
    public void scanProgress(String id, UploadFileWalkModel model) {
        iNetDiskTaskService.scanProgress(id, model);
    }

    @Override
    public void scanSuccess(String id, Long startTime, UploadFileWalkModel model) {
        iNetDiskTaskService.scanSuccess(id, startTime, model);
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
        iNetDiskTaskService.scanSuccess(id, startTime, model);
    }

    /**
     * Unlike the other scan callbacks, this one catches and logs a task-service failure, so
     * reporting a scan error never throws back into the caller.
     */
    @Override
    public void scanFailure(String id,String error) {
        try {
            iNetDiskTaskService.scanFailure(id,error);
        } catch (Exception e) {
            log.error("update task [{}] to scan Failure error", id, e);
        }
    }

    @Override
    public void startUpload(String id) {
        iNetDiskTaskService.startUpload(id);
    }

    /**
     * Creates one task per entry in request.getFiles(). A resId greater than 0 makes download
     * tasks, each with a real remote id. Otherwise it makes upload tasks with remoteId 0. Each
     * task is saved, gets an upload file table, and is handed to NetDiskProcessorHolder.scan. The
     * scan overload differs: downloads pass the download service and the transporter API, uploads
     * pass the upload service.
     */
    @Override
    public void createTask(NetDiskTaskRequest request) {
        if (request.getResId() >0) {
            for (String file : request.getFiles()) {
                // Each download entry is "remoteId:path", split at the first colon only. So
                // "42:/a/b:c" gives remote id 42 and path "/a/b:c". An entry without a colon makes
                // parts[1] throw ArrayIndexOutOfBoundsException.
                String[] parts = file.split(":", 2);
                NetDiskTaskBean netDiskTaskBean = iNetDiskTaskService.buildNetDiskTaskBean(request, parts[1], 1);
                netDiskTaskBean.setRemoteId(Long.valueOf(parts[0]));
                // getIsresult() is compared with Objects.equals, so a null value counts as false
                // and classifies the task as a resource file.
                netDiskTaskBean.setFileClassify(Objects.equals(request.getIsresult(), true) ? FileClassify.RESULT_FILE : FileClassify.RESOURCE_FILE);
                // result download
                if (Objects.equals(request.getIsresult(), true)) {
                    // search download directory from global config
                    netDiskTaskBean.setLocalPath(GlobalConfig.downloadRoot());
                } else {
                    // For resource downloads, the remote key is fetched through stat and stored as
                    // the remote path. If stat fails or returns no key, the remote path stays as
                    // the builder set it.
                    StatResFileRequest req = new StatResFileRequest();
                    req.setId(netDiskTaskBean.getRemoteId().intValue());
                    req.setFarmId(request.getFarmId());
                    req.setType(""+netDiskTaskBean.getFileType());
                    StatResourceFileResponse stat = stat(req);
                    if (stat != null && stat.getKey() != null) {
                        netDiskTaskBean.setRemotePath(stat.getKey());
                    }
                }
                // The task must be saved before createTable and scan, because both use the id read
                // back from the saved bean.
                iNetDiskTaskService.save(netDiskTaskBean);
                iUploadFileService.createTable(netDiskTaskBean.getId());
                NetDiskProcessorHolder.scan(netDiskTaskBean, this, iDownloadFileService, this.transporterApi);
            }
        } else {
            // Upload entries are plain local paths with no id prefix. Every upload is classified
            // as a resource file with remoteId 0, which is the marker other methods use to tell
            // uploads from downloads.
            for (String file : request.getFiles()) {
                NetDiskTaskBean netDiskTaskBean = iNetDiskTaskService.buildNetDiskTaskBean(request, file, 2);
                netDiskTaskBean.setRemoteId(0L);
                netDiskTaskBean.setFileClassify(FileClassify.RESOURCE_FILE);
                iNetDiskTaskService.save(netDiskTaskBean);
                iUploadFileService.createTable(netDiskTaskBean.getId());
                NetDiskProcessorHolder.scan(netDiskTaskBean, this, iUploadFileService);
            }
        }
    }

    /**
     * First tries the selector with a null auth token. Only if that yields null does it build an
     * AuthTokenProvider, fetch a token and try once more. The second result, possibly null, is
     * returned as is.
     */
    @Override
    public TransporterInfo transporterInfo(final Integer farmId) {
        TransporterInfo transporterInfo = transporterSelector.transporterInfo(null, farmId);
        if (transporterInfo == null) {
            // retry with an auth token from the provider
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            String authToken = authTokenProvider.get();
            transporterInfo = transporterSelector.transporterInfo(authToken, farmId);
        }
        return transporterInfo;
    }

    /**
     * Pages upload tasks through the task service and converts the page with transfer, which is
     * shared with downloadTaskPageList.
     */
    @Override
    public FindListResponse uploadTaskPageList(FindListRequest request) {
        IPage<NetDiskTaskBean> page = iNetDiskTaskService.uploadTaskPageList(request);
        return transfer(page, request);
    }

    /**
     * Processors are stopped before the task service records the pause, so no running transfer
     * keeps working after the rows say paused.
     */
    @Override
    public void pauseUploadTask(PauseUploadRequest request) {
        List<String> ids = request.getIds();
        // stop processor
        for (String id : ids) {
            NetDiskProcessorHolder.stop(id);
        }
        iNetDiskTaskService.pauseUploadTask(request);
    }

    /**
     * Here the order is reversed: rows are updated first, then each processor is resumed. A task
     * is restarted through resume(task, true) only when its reloaded state equals 1. A null result
     * from getById would throw at getState.
     */
    @Override
    public void resumeUploadTask(ResumeUploadRequest request) {
        iNetDiskTaskService.resumeUploadTask(request);
        List<String> ids = request.getIds();
        // resume processor
        for (String id : ids) {
            NetDiskProcessorHolder.resume(id);
            NetDiskTaskBean task = iNetDiskTaskService.getById(id);
            if (Objects.equals(task.getState(), 1)) {
                resume(task, true);
            }
        }
    }

    /**
     * Deleting a task stops its processor, then runs it through the normal finish path with state
     * 4 and the current time in milliseconds as end time. Archive then moves the task and its file
     * rows by direction.
     */
    @Override
    public void deleteUploadTask(DeleteUploadRequest request) {
        List<String> ids = request.getIds();
        // stop processor
        for (String id : ids) {
            NetDiskProcessorHolder.stop(id);
            NetDiskTaskBean task = iNetDiskTaskService.getById(id);
            // transfer to finish
            task.setState(4);
            task.setEndTime(System.currentTimeMillis());
            finish(task);
            archive(task);
        }
    }

    /**
     * Type 1 means upload file ids, which are Integers scoped by taskId. Any other type means
     * download file ids, which are global Longs. An id that is not numeric throws
     * NumberFormatException and stops the loop, leaving earlier ids already paused.
     */
    @Override
    public void pauseFiles(PauseUploadFileRequest request) {
        String taskId = request.getTaskId();
        if (Objects.equals(request.getType(), 1)) {
            for (String id : request.getIds()) {
                Integer fileId = Integer.valueOf(id);
                // update pause file listener
                UploadProgressListenerHolder.pause(taskId, fileId);
                UploadFileStateUtils.addPaused(taskId, fileId);
                // update db table state
                iUploadFileService.pause(taskId, fileId);
            }
        } else {
            for (String id : request.getIds()) {
                Long fileId = Long.valueOf(id);
                // update pause file listener
                DownloadProgressListenerHolder.pause(fileId);
                iDownloadFileService.pause(fileId);
            }
        }
    }

    /**
     * A file is restarted only when the service's resume returns true. The row is then reloaded
     * and a new upload or download is dispatched for that single file.
     */
    @Override
    public void resumeFiles(ResumeUploadFileRequest request) {
        String taskId = request.getTaskId();
        if (Objects.equals(request.getType(), 1)){
            for (String id : request.getIds()) {
                Integer fileId = Integer.valueOf(id);
                boolean result = iUploadFileService.resume(taskId, fileId);
                if (result) {
                    UploadFileBean uploadFileBean = iUploadFileService.findById(taskId, fileId);
                    // The task bean is looked up from the file row's own task id, not from
                    // request.getTaskId().
                    NetDiskTaskBean taskBean = iNetDiskTaskService.getById(uploadFileBean.getTaskId());
                    // a pause mark no processor consumed (paused mid-upload) would stop this new one
                    UploadFileStateUtils.removePaused(uploadFileBean);
                    NetDiskProcessorHolder.upload(uploadFileBean, taskBean, this, iUploadFileService);
                }
            }
        } else {
            for (String id : request.getIds()) {
                Long fileId = Long.valueOf(id);
                boolean result = iDownloadFileService.resume(fileId);
                if (result) {
                    DownloadFileBean downloadFileBean = iDownloadFileService.getById(fileId);
                    NetDiskTaskBean taskBean = iNetDiskTaskService.getById(downloadFileBean.getTaskId());
                    NetDiskProcessorHolder.download(downloadFileBean, taskBean);
                }
            }
        }

    }

    /**
     * Removing files first pauses them exactly as pauseFiles does, so any in-flight transfer
     * stops, and then marks the row deleted instead of paused.
     */
    @Override
    public void deleteFiles(DeleteUploadFileRequest request) {
        String taskId = request.getTaskId();
        if (Objects.equals(request.getType(), 1)){
            for (String id : request.getIds()) {
                Integer fileId = Integer.valueOf(id);
                // update pause file listener
                UploadProgressListenerHolder.pause(taskId, fileId);
                UploadFileStateUtils.addPaused(taskId, fileId);
                // update db table state
                iUploadFileService.logicalDelete(taskId, fileId);
            }
        } else {
            for (String id : request.getIds()) {
                Long fileId = Long.valueOf(id);
                // update pause file listener
                DownloadProgressListenerHolder.pause(fileId);
                iDownloadFileService.logicalDelete(fileId);
            }
        }
    }

    @Override
    public FindListResponse downloadTaskPageList(FindListRequest request) {
        IPage<NetDiskTaskBean> page = iNetDiskTaskService.downloadTaskPageList(request);
        return transfer(page, request);
    }

    /**
     * Completed tasks use a different response model, built by transferCompleteTaskPageList.
     */
    @Override
    public FindLoadListResponse completeTaskPageList(FindListRequest request) {
        IPage<NetDiskTaskBean> page = iNetDiskTaskService.completeTaskPageList(request);
        return transferCompleteTaskPageList(page, request);
    }

    /**
     * Copies paging counters from the page and the request, and maps each task to a completed-list
     * row.
     */
    private FindLoadListResponse transferCompleteTaskPageList(IPage<NetDiskTaskBean> page, FindListRequest request) {
        FindLoadListResponse response = new FindLoadListResponse();
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setTotalPage(page.getPages());
        response.setLists(page.getRecords().stream().map(item ->{
            FindLoadListModel model = new FindLoadListModel();
            model.setId(item.getId());
            model.setFarmId(item.getFarmId());
            model.setFarm(item.getFarmName());
            model.setLocalPath(item.getLocalPath());
            model.setState(transferState(item));
            model.setCloudpath(item.getRemotePath());
            model.setFok(item.getCount());
            model.setFTotal(item.getTotalCount());
            model.setFtransferok(item.getSize());
            model.setFsize(item.getTotalSize());
            if (item.getEndTime() != null) {
                // endTime is stored in milliseconds, as set from System.currentTimeMillis in
                // deleteUploadTask, and is reported in whole seconds. For example, 1700000000123
                // becomes 1700000000. A null end time leaves oktime unset.
                model.setOktime(item.getEndTime()/1000);
            }
            // The scan state is the same code as the display state computed just above.
            model.setScanstate(model.getState());
            // The file type is 1 for uploads (remoteId 0) and 2 for downloads.
            model.setFiletype(Objects.equals(item.getRemoteId(), 0L) ? 1:2);
            return model;
        }).collect(Collectors.toList()));
        return response;
    }

    /**
     * Builds the in-progress list rows. Error fields are fixed to 0 and "", and speed comes from
     * whichever listener holder matches the task's direction.
     */
    private FindListResponse transfer(IPage<NetDiskTaskBean> page, FindListRequest request) {
        FindListResponse response = new FindListResponse();
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setTotalPage(page.getPages());
        response.setLists(page.getRecords().stream().map(item ->{
            FindListModel model = new FindListModel();
            model.setId(item.getId());
            model.setFarmId(item.getFarmId());
            model.setFarm(item.getFarmName());
            model.setLocalPath(item.getLocalPath());
            model.setCloudPath(item.getRemotePath());
            model.setState(transferState(item));
            model.setStateText("");
            model.setError(0);
            model.setErrorText("");
            model.setCompleteNumber(item.getCount());
            Integer totalCount = item.getTotalCount();
            model.setTotalNumber(totalCount);
            model.setCompleteSize(item.getSize());
            model.setTotalSize(item.getTotalSize());
            String totalSpeed;
            if (item.isDownloadTask()) {
                totalSpeed = DownloadProgressListenerHolder.totalSpeed(item.getId());
            } else {
                totalSpeed = UploadProgressListenerHolder.totalSpeed(item.getId());
            }
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            progress.setSpeed(totalSpeed);
            // Progress is a whole percentage of files done, using integer division. For example, 3
            // of 8 gives 3*100/8 = 37 and the text "3/8". With a total of 0, it shows 0 and "-/-"
            // instead of dividing. A null total would throw on unboxing.
            if (totalCount > 0) {
                int progressValue = item.getCount()*100/totalCount;
                progress.setProgress(progressValue);
                progress.setProgressText(item.getCount()+"/"+totalCount);
            } else {
                progress.setProgress(0);
                progress.setProgressText("-/-");
            }
            model.setProgress(progress);
            return model;
        }).collect(Collectors.toList()));
        return response;
    }

    /**
     * Maps a task's stored state to a display code from two separate tables: upload codes in the
     * 300s and download codes in the 310s. Unlisted states fall to 300 or 310. For example, an
     * upload in state 6 gives 303, and a download in state 4 gives 315.
     */
    private int transferState(NetDiskTaskBean task){
        Long remoteId = task.getRemoteId();
        Integer state = task.getState();
        if (Objects.equals(remoteId, 0L) /* upload */) {
            // A null state throws NullPointerException here, because switching on a boxed Integer
            // unboxes it.
            return switch (state) {
                case 2 -> 302;
                case 3 -> 301;
                case 4 -> 304;
                case 5 -> 305;
                case 6 -> 303;
                default -> 300;
            };
        } else /* download */{
            return switch (state) {
                case 2 -> 312;
                case 3 -> 311;
                case 4 -> 315;
                case 5 -> 314;
                case 6 -> 313;
                default -> 310;
            };
        }
    }

    // 格式化文件大小
    private String formatFileSize(long size) {
        if (size <= 0){
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return String.format("%.2f%s", size/Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Lists every upload file of a task by passing an empty extra list to the service. The
     * service's models are then reshaped into the shared child-row format.
     */
    @Override
    public List<FindSonResponse> uploadFiles(String taskId) {
        UploadFileListRequest request = new UploadFileListRequest();
        request.setTaskId(taskId);
        UploadFileListResponse response = iUploadFileService.list(request, Collections.EMPTY_LIST);
        return transferUploadFiles(response.getList());
    }

    /**
     * Copies state, progress and error fields straight from the service model. The parent id is
     * the task id, and hash, time, net id, key, priority and completed size are filled with empty
     * defaults.
     */
    List<FindSonResponse> transferUploadFiles(List<UploadFileModel> list) {
        return list.stream().map(item -> {
            FindSonResponse file = new FindSonResponse();
            file.setId(item.getId());
            file.setFilePath(item.getFilePath());
            file.setState(item.getState());
            file.setStateText(item.getStateText());
            file.setTotalSize(item.getSize());
            UploadFileModel.Progress progress = item.getProgress();
            file.setProgress(progress);
            file.setError(item.getError());
            file.setErrorText(item.getErrorText());
            // fill empty
            file.setParentId(item.getTaskId());
            file.setHash("");
            file.setModTime(0);
            file.setCompleteSize(0L);
            file.setNetId("");
            file.setNetKey("");
            file.setPriority(0);
            return file;
        }).collect(Collectors.toList());
    }

    /**
     * Converts download file rows into child rows. Row states 100 and 101 map to 310, 102 to 312,
     * 103 to 311, 300 to 313, and 200 to 314. Any other state also stays 310.
     */
    List<FindSonResponse> transferDownloadFiles(List<DownloadFileBean> list) {
        return list.stream().map(item -> {
            FindSonResponse file = new FindSonResponse();
            file.setId(item.getId().toString());
            file.setFilePath(item.getPath());
            file.setError(0);
            file.setErrorText("");
            int state = 310;
            if (Objects.equals(item.getState(), 101)
                    || Objects.equals(item.getState(), 100)) {
                state = 310;
            } else if (Objects.equals(item.getState(), 102)) {
                state = 312;
            } else if (Objects.equals(item.getState(), 103)) {
                state = 311;
            } else if (Objects.equals(item.getState(), 300)) {
                // State 300 is the only one that marks an error. It sets error -1 and uses the
                // row's remark as the error text.
                state = 313;
                file.setError(-1);
                file.setErrorText(item.getRemark());
            } else if (Objects.equals(item.getState(), 200)) {
                state = 314;
            }
            file.setState(state);
            // The state text is looked up by message key. For example, state 312 reads
            // "DOWNLOAD_FILE_STATE_312".
            file.setStateText(MessageSourceUtils.getMessage("DOWNLOAD_FILE_STATE_" + file.getState()));
            file.setTotalSize(item.getSize());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            // A row in state 314 is shown as fully done without asking the listener. It gets 100
            // percent and a text such as "1.5 MB/1.5 MB" built from its size.
            if (state == 314) {
                progress.setProgress(100);
                String displaySize = FileSizeUtils.byteCountToDisplaySize(item.getSize());
                progress.setProgressText(displaySize + "/" + displaySize);
                progress.setSpeed("-");
            } else {
                // Other states take live progress from the download listener holder. If formatting
                // the speed throws, "-" is shown instead of failing the whole list.
                ProgressModel progressModel = DownloadProgressListenerHolder.progress(item.getId());
                progress.setProgress(progressModel.getProgress());
                progress.setProgressText(progressModel.getText());
                try {
                    progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
                } catch (Exception e) {
                    progress.setSpeed("-");
                }
            }
            file.setProgress(progress);
            // fill empty
            file.setHash("");
            file.setModTime(0);
            file.setCompleteSize(0L);
            // Every download child row gets this same fixed parent id, unlike upload rows, which
            // use their task id.
            file.setParentId("1741252885266901200");
            file.setNetId("");
            file.setNetKey("");
            file.setPriority(0);
            return file;
        }).collect(Collectors.toList());
    }

    /**
     * Returns an empty list for an unknown task. Otherwise the task's success flag is passed to
     * the file service along with its id.
     */
    @Override
    public List<FindSonResponse> downloadFiles(String taskId) {
        // first task id find task detail
        NetDiskTaskBean task = iNetDiskTaskService.getById(taskId);
        if (task == null) {
            return Collections.emptyList();
        }
        List<DownloadFileBean> downloadFileBeans = iDownloadFileService.downloadFiles(taskId, task.isSuccess());
        return transferDownloadFiles(downloadFileBeans);
    }

    /**
     * Chooses upload or download listing by remoteId, 0 meaning upload. The task must exist,
     * because a null bean would throw at getRemoteId.
     */
    @Override
    public List<FindSonResponse> files(String taskId) {
        // first task id find task detail
        NetDiskTaskBean task = iNetDiskTaskService.getById(taskId);
        if (Objects.equals(task.getRemoteId(), 0L)) {
            return uploadFiles(taskId);
        } else {
            return downloadFiles(taskId);
        }
    }

    @Override
    public List<NetDiskTaskBean> listForResume(String userId) {
        return iNetDiskTaskService.listForResume(userId);
    }

    /**
     * The task row is archived first, then its file rows in the table matching its direction.
     */
    @Override
    public void archive(NetDiskTaskBean task) {
        iNetDiskTaskService.archive(task);
        // to archive files
        if (task.isDownloadTask()) {
            iDownloadFileService.archive(task.getId());
        } else {
            iUploadFileService.archive(task.getId());
        }
    }

    @Override
    public void finish(NetDiskTaskBean task) {
        iNetDiskTaskService.finish(task);
    }

    @Override
    public void updateProgress(NetDiskTaskBean task) {
        iNetDiskTaskService.updateProgress(task);
    }

    /**
     * Restarts each resumable task for a user with resume flag false. One try wraps the whole
     * loop, so an exception from any task ends it, is logged, and leaves later tasks in the list
     * untouched.
     */
    @Override
    public void resumeWorkspace(String userId) {
        try {
            // search resume tasks
            List<NetDiskTaskBean> tasks = listForResume(userId);
            for (NetDiskTaskBean task : tasks) {
                resume(task, false);
            }
        } catch (Exception e) {
            log.error("resume workspace error", e);
        }
    }


    /**
     * Restarts a task at the stage it stopped in. Stage 1 reruns the scan. Stage 2 first asks the
     * matching file service to restore its workspace and dispatches transfers only if that returns
     * true. Any other stage does nothing. The resume flag reaches only the download service.
     */
    void resume(NetDiskTaskBean task, boolean resume) {
        String taskId = task.getId();
        if (Objects.equals(task.getRemoteId(), 0L)) {
            // upload
            if (Objects.equals(task.getStage(), 1)) {
                // dispatch scan
                NetDiskProcessorHolder.scan(task, this, iUploadFileService);
            } else if (Objects.equals(task.getStage(), 2)) {
                boolean resumed = iUploadFileService.resumeWorkspace(taskId);
                if (resumed) {
                    log.info("task [{}] resume workspace success", taskId);
                    // dispatch upload tasks
                    NetDiskProcessorHolder.dispatch(task, this, iUploadFileService);
                }
            }
        } else {
            // download
            if (Objects.equals(task.getStage(), 1)) {
                NetDiskProcessorHolder.scan(task, this, iDownloadFileService, this.transporterApi);
            } else if (Objects.equals(task.getStage(), 2)) {
                boolean resumed = iDownloadFileService.resumeWorkspace(taskId, resume);
                if (resumed) {
                    log.info("task [{}] resume workspace success", taskId);
                    // The download branch builds its own processor with a running flag of true and
                    // calls dispatch directly, instead of going through NetDiskProcessorHolder as
                    // the upload branch does.
                    NetDiskScanDownloadProcessor downloadProcessor = new NetDiskScanDownloadProcessor(this, task, iDownloadFileService, new AtomicBoolean(true), this.transporterApi);
                    downloadProcessor.dispatch();
                }
            }
        }
    }

    /**
     * Reduces a frame set to at most three sample frames from the sorted values: first, middle and
     * last. A blank input, or any exception while parsing frames, gives "".
     */
    @Override
    public FindKeyFrameResponse getKeyFrame(FindKeyFrameRequest request) {
        FindKeyFrameResponse response = new FindKeyFrameResponse();
        if (StringUtils.isBlank(request.getFrames())){
            response.setKeyFrames("");
            return response;
        }
        String keyFrames="";
        try {
            Set<Integer> frameSet = FrameUtil.enumFrames(request.getFrames());
            if (!frameSet.isEmpty()) {
                List<Integer> list = new ArrayList<>(frameSet);
                Collections.sort(list);
                if (frameSet.size() > 2) {
                    // The middle is the element at index size/2. For example, {10,20,30,40} gives
                    // index 2, so the result is "10,30,40". Two frames are both kept, and one
                    // frame is returned alone.
                    keyFrames = String.valueOf(list.get(0)) +"," + String.valueOf(list.get(list.size() / 2)) + "," + String.valueOf(list.get(list.size() - 1));
                } else if (frameSet.size() == 1) {
                    keyFrames = list.get(0).toString();
                } else if (frameSet.size() == 2) {
                    keyFrames = String.valueOf(list.get(0)) + "," + String.valueOf(list.get(1));
                } else {
                    keyFrames = "";
                }
            }
        } catch (Exception e) {
            log.error("get key frame error", e);
        }
        response.setKeyFrames(keyFrames);
        return response;
    }

    /**
     * Sends a summary of a scan to the remote side: the type, totals, and a count for each range.
     */
    @Override
    public void uploadPlan(UploadFileWalkModel model, Integer farmId, Integer type) {
        try {
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            ResourcePlanRequest resourcePlanRequest = new ResourcePlanRequest();
            resourcePlanRequest.setType(type);
            resourcePlanRequest.setTotalCount(model.getTotalCount());
            resourcePlanRequest.setTotalSize(model.getTotalSize());
            List<ResourcePlanRequest.PlanPart> parts = new ArrayList<>();
            // Ranges keep the order of model.ranges. A range with no entry in rangeCountMap is
            // left out, not sent with a count of 0.
            for (String range : model.ranges) {
                Integer count = model.rangeCountMap.get(range);
                if (count != null) {
                    ResourcePlanRequest.PlanPart part = new ResourcePlanRequest.PlanPart();
                    part.setRange(range);
                    part.setCount(count);
                    parts.add(part);
                }
            }
            resourcePlanRequest.setParts(parts);
            transporterApi.uploadPlan(endpoint, JWTToken, resourcePlanRequest);
        } catch (Exception e) {
            // ignore
            log.error("call transporter remote uploadPlan api error", e);
        }
    }

    /**
     * Tells the remote side that the given result files are downloaded, then marks the same rows
     * locally. It returns true only when both steps succeed.
     */
    @Override
    public boolean resultFilesDownloaded(final Integer farmId, String taskId, List<DownloadFileBean> notDownloaded) {
        try {
            // A null or empty list returns false without any remote call.
            if (CollectionUtils.isEmpty(notDownloaded)) {
                return false;
            }
            List<Long> remoteIds = notDownloaded.stream().map(DownloadFileBean::getRemoteId).collect(Collectors.toList());
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            DownloadedResultFilesRequest request = new DownloadedResultFilesRequest();
            request.setIds(remoteIds);
            // The remote call comes before the local update. If it throws, no local row changes.
            // If the local update throws after the remote call succeeded, the method still returns
            // false.
            transporterApi.downloaded(endpoint, JWTToken, request);
            // mark the local download files as downloaded
            List<Long> ids = notDownloaded.stream().map(DownloadFileBean::getId).collect(Collectors.toList());
            iDownloadFileService.batchUpdateDownloaded(taskId, ids);
            return true;
        } catch (Exception e) {
            // ignore
            log.error("call transporter remote resultFilesDownloaded api error", e);
            return false;
        }
    }

}
