/*
 * Reconciles locally stored upload and download task and file states with the transfer engine and
 * the remote services, one pass per run() call. Depending on GlobalConfig.isNetDiskMode(), it
 * walks either net-disk tasks or ordinary upload tasks. For each task it first settles file states
 * from multipart status, then derives the task state from per-state file counts. Finished tasks
 * are closed by removing their processor and listener entries, recording end time, finishing and,
 * on success, archiving. Ordinary-mode completion is reported either to hippoApi (partner) or to
 * xneoApi before the task is finished locally.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.supports.StartRenderJobRequest;
import com.fenvitor.infra.api.hippo.supports.StartRenderResult;
import com.fenvitor.infra.api.hippo.supports.SyncUploadProgressRequest;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.Constants.TaskStage;
import com.fenvitor.infra.constant.Constants.TaskState;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IResolveTaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;
import com.google.common.base.Stopwatch;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StateSyncProcessor.class);

    @Resource
    private IUploadTaskService iUploadTaskService;

    @Resource
    private IUploadFileService iUploadFileService;

    @Resource
    private IDownloadFileService iDownloadFileService;

    @Resource
    private IUploadManager iUploadManager;


    @Resource
    private XneoApi xneoApi;

    @Resource
    private INetDiskManager iNetDiskManager;

    @Resource
    private IDownloadManager iDownloadManager;

    @Resource
    private IResolveTaskManager resolveTaskManager;

    @Resource
    private IResolveTaskService resolveTaskService;


    /**
     * Catches every exception so that a failure in one pass ends only that pass and nothing
     * escapes run().
     */
    @Override
    public void run() {
        try {
            log.debug("start sync task & file state");
            Stopwatch stopwatch = Stopwatch.createStarted();
            //更新任务、文件状态
            if (GlobalConfig.isNetDiskMode()) {
                syncNetDiskMode();
            } else {
                syncCommonMode();
            }

            stopwatch.stop();

            // elapsed is truncated to whole seconds, so the warning starts at two seconds: a pass
            // of 1.9 s reads as 1 and is not logged.
            long elapsed = stopwatch.elapsed(TimeUnit.SECONDS);
            if (elapsed > 1) {
                log.warn("sync task & file state cost {}", stopwatch);
            }
            log.debug("end sync task & file state");
        } catch (Exception e) {
            log.error("sync task & file state error", e);
        }
    }

    /**
     * For each task, the file-state step runs before the task-state step, because the task state
     * is computed from the file rows that step may just have rewritten.
     */
    void syncNetDiskMode() {
        String currentUserId = GlobalConfig.currentUserId;
        List<NetDiskTaskBean> list = iNetDiskManager.listForResume(currentUserId);


        // remoteId 为 0 的是上传任务，其余为下载任务
        for (NetDiskTaskBean task : list) {
            if (Objects.equals(task.getRemoteId(), 0L)) {
                syncNetDiskUploadFileState(task);
                syncNetDiskUploadTaskState(task);
            } else {
                syncNetDiskDownloadFileState(task);
                syncNetDiskDownloadTaskState(task);
            }
        }
    }

    /**
     * Only tasks in the UPLOAD stage are synced here; syncTaskState re-reads the task by id, so it
     * sees the file updates that syncFileState made just before.
     */
    void syncCommonMode() {
        String currentUserId = GlobalConfig.currentUserId;
        List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.listForResume(currentUserId);

        for (UploadTaskBean task : uploadTaskBeans) {
            if (Objects.equals(UploadTaskStage.UPLOAD, task.getStage())) {
                syncFileState(task);
                syncTaskState(task.getId());
            }
        }

        // 同步下载任务
        iDownloadManager.syncState();
    }

    /**
     * 同步文件状态
     */
    private void syncFileState(UploadTaskBean task) {
        // The retry flag is filled in by syncUploadFileState when any multipart needs a fresh
        // upload; the task is then handed back to ProcessorHolder so that the reset files are
        // queued again.
        String taskId = task.getId();
        try {
            AtomicBoolean retry = new AtomicBoolean(false);
            // 同步上传
            syncUploadFileState(taskId, task.getFarm(), retry);
            if (retry.get()) {
                ProcessorHolder.dispatch(task, iUploadTaskService, iUploadFileService);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Errors whose message contains "missing database" are logged as warnings without a
            // stack trace; any other exception is logged as an error with its trace.
            if (message != null && message.contains("missing database")) {
                log.warn("sync Task {} file state error：missing database", taskId);
            } else {
                log.error("sync Task {} file state error", taskId, e);
            }
        }
    }

    private void syncNetDiskUploadFileState(NetDiskTaskBean task) {
        String taskId = task.getId();
        try {
            AtomicBoolean retry = new AtomicBoolean(false);
            // 同步上传
            syncUploadFileState(taskId, task.getFarmId(), retry);

            if (retry.get()) {
                // Same retry rule as syncFileState, but the task is re-dispatched through the
                // net-disk processor holder.
                NetDiskProcessorHolder.dispatch(task, iNetDiskManager, iUploadFileService);
            }
        } catch (Exception e) {
            log.error("sync file state error", e);
        }
    }

    private void syncNetDiskDownloadFileState(NetDiskTaskBean task) {
        String taskId = task.getId();
        try {
            // 判断是否同步下载
            if (!task.isDownloadTask()) {
                return;
            }
            List<DownloadFileBean> notDownloaded = iDownloadFileService.findNotDownloadedByTaskId(taskId);
            if (CollectionUtils.isEmpty(notDownloaded)) {
                return;
            }
            // Only files not yet marked downloaded are passed on, so an empty list skips the call
            // entirely.
            iNetDiskManager.resultFilesDownloaded(task.getFarmId(), taskId, notDownloaded);

        } catch (Exception e) {
            log.error("sync file state error", e);
        }
    }


    /**
     * 同步上传文件状态
     */
    void syncUploadFileState(final String taskId, final Integer farmID, AtomicBoolean retry) {

        // Multipart ids are queried in one batch for every file listed for sync; if none are
        // listed, the method returns before contacting the engine.
        List<UploadFileBean> uploadFileBeans = iUploadFileService.listForSync(taskId);

        List<String> multipartIds = uploadFileBeans.stream().map(UploadFileBean::getMultipartId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(multipartIds)) {
            return;
        }

        StatMultipartResult statMultipartResult = UploadFileUtils.statMultipart(farmID, multipartIds);

        // A null result leaves every file in its current state and leaves retry unset, so the next
        // pass asks again.
        if (statMultipartResult == null) {
            log.warn("statMultipart error，task 【{}】multipartIds: {}", taskId, multipartIds);
            return;
        }
        Map<String, Byte> map = statMultipartResult.getMap();

        List<Integer> successIds = new ArrayList<>();
        List<Integer> failureIds = new ArrayList<>();
        List<Integer> resetIds = new ArrayList<>();

        // 分片状态：无状态、32、37 重置上传，41 成功，42 失败
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            // A multipart id missing from the result map yields null and is treated like states 32
            // and 37: the file goes back to QUEUE. Any state not listed here leaves the file
            // untouched.
            Byte state = map.get(uploadFileBean.getMultipartId());

            if (state == null || Objects.equals(state, (byte) 32) || Objects.equals(state, (byte) 37)) {
                log.warn("multi state {}，reset upload {}", state, uploadFileBean);
                resetIds.add(uploadFileBean.getId());
                retry.set(true);
            } else if (Objects.equals(state, (byte) 41)) {
                successIds.add(uploadFileBean.getId());
            } else if (Objects.equals(state, (byte) 42)) {
                failureIds.add(uploadFileBean.getId());
            }
        }
        // Each outcome is written with a single batch update per state, and only when that outcome
        // has at least one file.
        if (CollectionUtils.isNotEmpty(successIds)) {
            iUploadFileService.batchUpdateState(taskId, successIds, UploadFileState.SUCCESS);
        }
        if (CollectionUtils.isNotEmpty(failureIds)) {
            iUploadFileService.batchUpdateState(taskId, failureIds, UploadFileState.FAILURE_REMOTE_SYNC);
        }
        if (CollectionUtils.isNotEmpty(resetIds)) {
            iUploadFileService.batchUpdateState(taskId, resetIds, UploadFileState.QUEUE);
        }

    }

    /**
     * 同步上传任务状态：更新任务总大小、个数
     */
    private void syncTaskState(String taskId) {
        try {
            UploadTaskBean uploadTaskBean = iUploadTaskService.getById(taskId);
            List<FileStateClassify> uploadFileStateClassifies = iUploadFileService.listForStateClassify(taskId);

            // Only SUCCESS and SUCCESS_INSTANT groups add to size and count. States from 200 to
            // 299 other than these neither block completion nor count as failure.
            long totalSize = 0;
            int totalCount = 0;

            // Example: groups {SUCCESS, 3 files, 300 bytes} and {state 150, 1 file} give count 3
            // and size 300, with isComplete false, so the task is not closed this pass.
            boolean isComplete = true;
            boolean isFailure = false;

            // 文件状态：200/201 成功，小于 200 未结束，300 及以上失败
            for (FileStateClassify classify : uploadFileStateClassifies) {
                if (Objects.equals(UploadFileState.SUCCESS, classify.getState())
                        || Objects.equals(UploadFileState.SUCCESS_INSTANT, classify.getState())) {
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else if (classify.getState() < 200) {
                    isComplete = false;
                } else if (classify.getState() >= 300) {
                    isFailure = true;
                }
            }


            // Progress is written and reported only when the recomputed count or size differs from
            // the stored task. An unchanged task costs no remote call.
            if (!Objects.equals(uploadTaskBean.getCount(), totalCount) || !Objects.equals(uploadTaskBean.getSize(), totalSize)) {
                uploadTaskBean.setSize(totalSize);
                uploadTaskBean.setCount(totalCount);
                iUploadTaskService.updateProgress(uploadTaskBean);

                // The remote progress report is sent only while the task is RUNNING or QUEUE.
                // Partner builds report through hippoApi; other builds send code 301 together with
                // the global upload speed to xneoApi.
                if (Objects.equals(UploadTaskState.RUNNING, uploadTaskBean.getState()) || Objects.equals(UploadTaskState.QUEUE, uploadTaskBean.getState())) {
                    // 同步进度信息
                    if (GlobalConfig.isPartner) {
                        syncUploadProgress(uploadTaskBean);
                    } else {
                        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();
                        xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), 301,
                                uploadTaskBean.getCount(),
                                uploadTaskBean.getTotalCount(),
                                speed,
                                totalSize);
                    }
                }
            }

            // 所有文件上传结束
            if (isComplete) {
                // A task with no file groups stays open even though isComplete is still true.
                if (CollectionUtils.isNotEmpty(uploadFileStateClassifies)) {
                    if (isFailure) {
                        // A failed task is retried through resumeAble, up to five times, by
                        // resetting its workspace and dispatching it again. After that it is
                        // reported to xneoApi and marked FAILURE.
                        if (resumeAble(uploadTaskBean.getId())) {
                            // workspace标记改为未处理状态
                            iUploadFileService.resumeWorkspace(uploadTaskBean.getId());
                            ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
                        } else {
                            ProcessorHolder.remove(taskId);
                            boolean invokeRemote = xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), isFailure ? 303 : 305,
                                    uploadTaskBean.getCount(), uploadTaskBean.getTotalCount());
                            // finish
                            if (invokeRemote) {
                                // The task is finished only if xneoApi accepted the report;
                                // otherwise it stays unfinished locally while its processor has
                                // already been removed.
                                uploadTaskBean.setUploadEndTime(System.currentTimeMillis());
                                uploadTaskBean.setState(UploadTaskState.FAILURE);
                                iUploadTaskService.finish(uploadTaskBean);
                            }
                        }

                    } else {
                        // 全部成功：移除本地任务，同步进度信息，finish，归档
                        uploadTaskBean.setUploadEndTime(System.currentTimeMillis());
                        ProcessorHolder.remove(taskId);
                        boolean invokeRemote;

                        if (GlobalConfig.isPartner) {
                            syncUploadProgress(uploadTaskBean);
                            // The render job is started for the resolve task's group id; the
                            // resolve task row is deleted only when hippoApi reports success.
                            ResolveTaskBean taskBean = resolveTaskService.findById(taskId);

                            StartRenderJobRequest request = new StartRenderJobRequest();
                            request.setId(taskBean.getGroupId());
                            StartRenderResult startRenderResult = StaticObjects.hippoApi.startRender(request);
                            invokeRemote = startRenderResult.isResult();

                            if (invokeRemote) {
                                resolveTaskService.delete(taskId);
                            }
                        } else {
                            invokeRemote = xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), isFailure ? 303 : 305,
                                    uploadTaskBean.getCount(), uploadTaskBean.getTotalCount());
                        }

                        // finish
                        if (invokeRemote) {
                            // Finishing and archiving happen only when the remote side accepted
                            // the report or render start. The upload speed is reset in either
                            // case.
                            uploadTaskBean.setState(isFailure ? UploadTaskState.FAILURE : UploadTaskState.SUCCESS);
                            iUploadTaskService.finish(uploadTaskBean);
                            // 归档
                            iUploadManager.archive(uploadTaskBean);
                        }

                        UploadProgressListenerHolder.speed("");
                    }
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("sync Task {} state error：missing database", taskId);
            } else {
                log.error("sync Task {} state error", taskId, e);
            }
        }
    }

    void syncUploadProgress(final UploadTaskBean uploadTaskBean) {
        String taskId = uploadTaskBean.getId();
        ResolveTaskBean taskBean = resolveTaskService.findById(taskId);

        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();

        SyncUploadProgressRequest request = new SyncUploadProgressRequest();
        request.setFileSize(uploadTaskBean.getTotalSize());
        request.setUploadSize(uploadTaskBean.getSize());
        request.setFileCount(uploadTaskBean.getTotalCount());
        // The speed goes through a string into Integer.valueOf, so a value beyond the int range
        // throws NumberFormatException, which reaches the caller's catch.
        request.setRealSpeed(Integer.valueOf("" + speed));
        request.setFeelSpeed(Integer.valueOf("" + speed));
        // The start and end times use the 19-character timestamp format of DateTimeUtils. The end
        // time is sent only once it has been set, as it is when the task completes.
        request.setStartTime(DateTimeUtils.timestampFormat19(uploadTaskBean.getUploadStartTime()));
        if (uploadTaskBean.getUploadEndTime() != null) {
            request.setEndTime(DateTimeUtils.timestampFormat19(uploadTaskBean.getUploadEndTime()));
        }
        // The job is identified by the resolve task's group id, not by the upload task id, so a
        // missing resolve task row fails here.
        request.setJobId(taskBean.getGroupId());
        request.setType(1);
        StaticObjects.hippoApi.syncUploadProgress(request);
    }

    /**
     * Counts resume attempts per task id in a plain map that lives as long as this component;
     * entries are not removed in this class.
     */
    Map<String, Integer> resumeCounter = new HashMap<>();

    /**
     * task 最大允许恢复失败次数 5
     */
    boolean resumeAble(String taskId) {
        // Trace: calls 1 to 5 store 1 to 5 and return true; call 6 stores 6 and returns false;
        // later calls keep 6, because increments stop above 5, and keep returning false.
        Integer count = resumeCounter.get(taskId);
        if (count == null) {
            count = 1;
        } else if (count <= 5) {
            count++;
        }
        resumeCounter.put(taskId, count);

        return count <= 5;
    }

    private void syncNetDiskUploadTaskState(NetDiskTaskBean task) {
        String taskId = task.getId();
        try {
            // Every file state falls into exactly one bucket, and any state not named in the
            // checks below counts as failure.
            List<FileStateClassify> uploadFileStateClassifies = iUploadFileService.listForStateClassify(taskId);

            long totalSize = 0;
            int totalCount = 0;

            int pausedCount = 0;
            int queueCount = 0;
            int uploadingCount = 0;
            int failureCount = 0;

            for (FileStateClassify classify : uploadFileStateClassifies) {
                if (Objects.equals(UploadFileState.QUEUE, classify.getState())
                        || Objects.equals(UploadFileState.JOIN_QUEUE, classify.getState())) {
                    queueCount += classify.getTotalCount();
                } else if (Objects.equals(UploadFileState.UPLOADING, classify.getState())
                        || Objects.equals(UploadFileState.SYNC, classify.getState())) {
                    uploadingCount += classify.getTotalCount();
                } else if (Objects.equals(UploadFileState.PAUSED, classify.getState())) {
                    pausedCount += classify.getTotalCount();
                } else if (Objects.equals(UploadFileState.SUCCESS, classify.getState())
                        || Objects.equals(UploadFileState.SUCCESS_INSTANT, classify.getState())) {
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else {
                    failureCount += classify.getTotalCount();
                }
            }

            task.setSize(totalSize);
            task.setCount(totalCount);

            // Bucket precedence is uploading, then queued, paused, failed and succeeded. An upload
            // still marked running in UploadFileStateUtils counts as uploading even when no rows
            // are in an uploading state.
            if (uploadingCount > 0 || UploadFileStateUtils.isRunning(taskId)) {
                // The state is changed only while the task stage is ING, yet progress (size and
                // count) is written for running and queued tasks in any stage.
                if (Objects.equals(task.getStage(), TaskStage.ING)) {
                    task.setState(TaskState.RUNNING);
                }
                iNetDiskManager.updateProgress(task);
            } else {
                if (queueCount > 0) {
                    if (Objects.equals(task.getStage(), TaskStage.ING)) {
                        task.setState(TaskState.QUEUE);
                    }
                    iNetDiskManager.updateProgress(task);
                } else if (pausedCount > 0) {
                    if (Objects.equals(task.getStage(), TaskStage.ING)) {
                        task.setState(TaskState.PAUSE);
                        iNetDiskManager.updateProgress(task);
                        terminal(task);
                    }
                } else if (failureCount > 0) {
                    if (Objects.equals(task.getStage(), TaskStage.ING)) {
                        task.setState(TaskState.FAILURE);
                        iNetDiskManager.updateProgress(task);
                        terminal(task);
                    }
                } else {
                    // A task with no files in any bucket is left unchanged; success requires at
                    // least one succeeded file.
                    if (totalCount > 0) {
                        // finish
                        if (Objects.equals(task.getStage(), TaskStage.ING)) {
                            task.setState(TaskState.SUCCESS);
                            iNetDiskManager.updateProgress(task);
                            terminal(task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("sync task state error", e);
        }
    }

    /**
     * Closes a task: it clears the task's processor and both progress listener entries, stamps the
     * end time, finishes the task, and archives it only when its state is SUCCESS.
     */
    void terminal(NetDiskTaskBean task) {
        String taskId = task.getId();
        NetDiskProcessorHolder.remove(taskId);
        UploadProgressListenerHolder.remove(taskId);
        DownloadProgressListenerHolder.remove(taskId);

        // finish
        task.setEndTime(System.currentTimeMillis());
        iNetDiskManager.finish(task);
        if (Objects.equals(task.getState(), TaskState.SUCCESS)) {
            // 归档
            iNetDiskManager.archive(task);
        }
    }

    private void syncNetDiskDownloadTaskState(NetDiskTaskBean task) {
        String taskId = task.getId();
        try {
            // The download variant uses the same bucket precedence as the upload one. Unlike it,
            // this variant does not check the task stage, and it does not consult a running
            // registry.
            List<FileStateClassify> uploadFileStateClassifies = iDownloadFileService.listForStateClassify(taskId);

            long totalSize = 0;
            int totalCount = 0;

            int pausedCount = 0;
            int queueCount = 0;
            int downloadingCount = 0;
            int failureCount = 0;

            for (FileStateClassify classify : uploadFileStateClassifies) {
                if (Objects.equals(DownloadFileState.QUEUE, classify.getState())
                        || Objects.equals(DownloadFileState.JOIN_QUEUE, classify.getState())) {
                    queueCount += classify.getTotalCount();
                } else if (Objects.equals(DownloadFileState.PAUSED, classify.getState())) {
                    pausedCount += classify.getTotalCount();
                } else if (Objects.equals(DownloadFileState.ING, classify.getState())) {
                    downloadingCount += classify.getTotalCount();
                } else if (Objects.equals(DownloadFileState.SUCCESS, classify.getState())) {
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else {
                    failureCount += classify.getTotalCount();
                }
            }

            task.setSize(totalSize);
            task.setCount(totalCount);

            // A task with any file still downloading stays RUNNING even if other files have
            // failed.
            if (downloadingCount > 0) {
                task.setState(TaskState.RUNNING);
                iNetDiskManager.updateProgress(task);
            } else if (queueCount > 0) {
                task.setState(TaskState.QUEUE);
                iNetDiskManager.updateProgress(task);
            } else if (pausedCount > 0) {
                task.setState(TaskState.PAUSE);
                iNetDiskManager.updateProgress(task);
                terminal(task);
            } else if (failureCount > 0) {
                task.setState(TaskState.FAILURE);
                iNetDiskManager.updateProgress(task);
                terminal(task);
            } else {
                // finish
                if (totalCount > 0) {
                    // An empty download task, with no files in any bucket, is neither updated nor
                    // closed.
                    task.setState(TaskState.SUCCESS);
                    iNetDiskManager.updateProgress(task);
                    terminal(task);
                }
            }
        } catch (Exception e) {
            log.error("sync task state error", e);
        }

    }
}
