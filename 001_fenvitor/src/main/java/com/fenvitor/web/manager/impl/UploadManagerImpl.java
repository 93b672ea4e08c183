package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Common-mode upload tasks. A task is scanned right after it is created; once its files are
 * stored (stage 4, state 1) AutoDispatchProcessor picks it by priority and dispatches its files,
 * and StateSyncProcessor settles its state and archives it. The methods here move a task between
 * those states and stop or release its processors.
 */
@Component
public class UploadManagerImpl implements IUploadManager {

    private final static Logger log = LoggerFactory.getLogger(UploadManagerImpl.class);

    /**
     * The file list of a task shows its failed files, the ones retry and abort act on.
     */
    private static final List<String> TRANSMISSION_ERROR_TYPES = List.of(
            String.valueOf(UploadFileState.FAILURE_UNKNOWN),
            String.valueOf(UploadFileState.FAILURE_NOT_FOUND),
            String.valueOf(UploadFileState.FAILURE_CALC_HASH),
            String.valueOf(UploadFileState.FAILURE_REMOTE_SYNC));

    @Resource
    private IUploadTaskService iUploadTaskService;

    @Resource
    private IUploadFileService iUploadFileService;

    @Resource
    private IDownloadTaskService iDownloadTaskService;

    @Override
    public CreateUploadTaskResponse create(CreateUploadTaskRequest request) {
        UploadTaskBean task = iUploadTaskService.create(request);
        CreateUploadTaskResponse response = new CreateUploadTaskResponse();
        response.setId(task.getId());
        response.setState(task.getState());
        // A repeated id returns the stored task marked 99; it is neither rebuilt nor scanned again.
        if (Objects.equals(task.getState(), UploadTaskState.IDEMPOTENT)) {
            log.info("upload task [{}] already exists", task.getId());
            return response;
        }
        try {
            iUploadFileService.createTable(task.getId());
        } catch (Exception e) {
            log.error("create file table of upload task [{}] error", task.getId(), e);
            iUploadTaskService.createFailure(task.getId(), e.getMessage());
            response.setState(UploadTaskState.FAILURE);
            return response;
        }
        log.info("create upload task [{}] from {}", task.getId(), task.getTarget());
        ProcessorHolder.scan(task, iUploadTaskService, iUploadFileService);
        return response;
    }

    @Override
    public List<UploadTaskModel> listWithSort() {
        return iUploadTaskService.listWithSort().stream().map(this::transfer).collect(Collectors.toList());
    }

    UploadTaskModel transfer(UploadTaskBean task) {
        UploadTaskModel model = new UploadTaskModel();
        model.setId(task.getId());
        model.setName(task.getName());
        model.setPriority(task.getPriority());
        model.setStage(task.getStage());
        model.setState(task.getState());
        model.setStateText(MessageSourceUtils.getMessage(UploadTaskState.CODE_PREFIX + task.getState()));
        if (Objects.equals(task.getState(), UploadTaskState.FAILURE)) {
            model.setError(-1);
            model.setErrorText(task.getRemark());
        } else {
            model.setError(0);
            model.setErrorText("");
        }
        model.setCompleteNumber(task.getCount());
        model.setTotalNumber(task.getTotalCount());
        model.setCompleteSize(task.getSize());
        model.setTotalSize(task.getTotalSize());
        // Only a running task has live listeners to sum.
        model.setProgress(sizeProgress(
                Objects.equals(task.getState(), UploadTaskState.RUNNING) ? UploadProgressListenerHolder.totalSpeed(task.getId()) : "-",
                task.getSize(), task.getTotalSize(), Objects.equals(task.getState(), UploadTaskState.SUCCESS)));
        return model;
    }

    /**
     * The progress bar of an upload or result-download task: the share of its bytes done and
     * "done/total" in display sizes; with no total known, full only for a successful task.
     */
    static UploadFileModel.Progress sizeProgress(String speed, Long size, Long totalSize, boolean success) {
        UploadFileModel.Progress progress = new UploadFileModel.Progress();
        progress.setSpeed(speed);
        long done = size == null ? 0L : size;
        long total = totalSize == null ? 0L : totalSize;
        if (total > 0) {
            progress.setProgress((int) (done * 100 / total));
            progress.setProgressText(FileSizeUtils.byteCountToDisplaySize(done) + "/" + FileSizeUtils.byteCountToDisplaySize(total));
        } else {
            progress.setProgress(success ? 100 : 0);
            progress.setProgressText("-/-");
        }
        return progress;
    }

    @Override
    public EditUploadTaskResponse top(EditUploadTaskRequest request) {
        return edit(request, iUploadTaskService::top);
    }

    @Override
    public EditUploadTaskResponse cancel(EditUploadTaskRequest request) {
        return edit(request, id -> {
            // The processors stop before the state changes, so no upload of the task starts after
            // it is cancelled. A task the service refuses (scan stage, already ended) runs on.
            ProcessorHolder.stop(id);
            boolean cancelled = iUploadTaskService.cancel(id);
            if (cancelled) {
                UploadProgressListenerHolder.remove(id);
            } else {
                ProcessorHolder.resume(id);
            }
            return cancelled;
        });
    }

    @Override
    public EditUploadTaskResponse pause(EditUploadTaskRequest request) {
        return edit(request, id -> {
            ProcessorHolder.stop(id);
            boolean paused = iUploadTaskService.pause(id);
            if (paused) {
                // Files handed to the upload pool but stopped there go back to the queue, so a
                // resume dispatches them again.
                iUploadFileService.uploadReset(id);
            } else {
                ProcessorHolder.resume(id);
            }
            return paused;
        });
    }

    @Override
    public EditUploadTaskResponse resume(EditUploadTaskRequest request) {
        return edit(request, id -> {
            boolean resumed = iUploadTaskService.resume(id);
            if (resumed) {
                // Back in state 1 at stage 4: AutoDispatchProcessor picks the task up again.
                ProcessorHolder.resume(id);
                iUploadFileService.resumeWorkspace(id);
            }
            return resumed;
        });
    }

    @Override
    public EditUploadTaskResponse delete(EditUploadTaskRequest request) {
        return edit(request, id -> {
            UploadTaskBean task = iUploadTaskService.findById(id);
            if (task == null) {
                return false;
            }
            ProcessorHolder.stop(id);
            archive(task);
            return true;
        });
    }

    EditUploadTaskResponse edit(EditUploadTaskRequest request, Predicate<String> action) {
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        // One id failing does not stop the others; it is reported among the failure ids.
        for (String id : request.getIds()) {
            boolean result;
            try {
                result = action.test(id);
            } catch (Exception e) {
                log.error("edit upload task [{}] error", id, e);
                result = false;
            }
            if (result) {
                response.getSuccessIds().add(id);
            } else {
                response.getFailureIds().add(id);
            }
        }
        return response;
    }

    /**
     * Tasks left queued (1) or running (3) by the last run: a task still in the scan stage is
     * scanned again, an upload-stage task has its unfinished files put back in the queue for
     * AutoDispatchProcessor.
     */
    @Override
    public void resumeWorkspace(String userId) {
        try {
            for (UploadTaskBean task : iUploadTaskService.listForResume(userId)) {
                try {
                    if (Objects.equals(task.getStage(), UploadTaskStage.SCAN)) {
                        ProcessorHolder.scan(task, iUploadTaskService, iUploadFileService);
                    } else if (Objects.equals(task.getStage(), UploadTaskStage.UPLOAD)) {
                        boolean resumed = iUploadFileService.resumeWorkspace(task.getId());
                        log.info("upload task [{}] resume workspace result {}", task.getId(), resumed);
                    }
                } catch (Exception e) {
                    log.error("resume upload task [{}] error", task.getId(), e);
                }
            }
        } catch (Exception e) {
            log.error("resume upload workspace error", e);
        }
    }

    @Override
    public UploadFileRetryResponse retry(UploadFileRetryRequest request) {
        UploadFileRetryResponse response = iUploadFileService.retry(request);
        requeueIfFailed(iUploadTaskService.findById(request.getTaskId()));
        return response;
    }

    /**
     * A failed task goes back to the queue, so its retried files are dispatched and
     * StateSyncProcessor settles it again; an active task picks them up on its next dispatch.
     */
    void requeueIfFailed(UploadTaskBean task) {
        if (task != null && Objects.equals(task.getState(), UploadTaskState.FAILURE)
                && iUploadTaskService.resume(task.getId())) {
            ProcessorHolder.resume(task.getId());
        }
    }

    @Override
    public void archive(UploadTaskBean uploadTaskBean) {
        String taskId = uploadTaskBean.getId();
        log.info("archive upload task [{}]", taskId);
        ProcessorHolder.remove(taskId);
        UploadProgressListenerHolder.remove(taskId);
        iUploadTaskService.archive(uploadTaskBean);
        iUploadFileService.archive(taskId);
    }

    @Override
    public UploadFileAbortResponse abort(UploadFileAbortRequest request) {
        UploadTaskBean task = iUploadTaskService.findById(request.getTaskId());
        UploadFileAbortResponse response = iUploadFileService.abort(request, task);
        // With the given-up files no longer failing, the task may now end as a success.
        requeueIfFailed(task);
        return response;
    }

    @Override
    public UploadFileListResponse list(UploadFileListRequest request) {
        return iUploadFileService.list(request, TRANSMISSION_ERROR_TYPES);
    }

    /**
     * Remaining bytes of the tasks not yet ended, over the speed summed from the live listeners.
     */
    @Override
    public EstimateResponse estimate() {
        List<UploadTaskBean> uploadTasks = iUploadTaskService.notTerminated();
        List<DownloadTaskBean> downloadTasks = iDownloadTaskService.notTerminated();
        long uploadRemain = uploadTasks.stream().mapToLong(t -> remain(t.getTotalSize(), t.getSize())).sum();
        long downloadRemain = downloadTasks.stream().mapToLong(t -> remain(t.getTotalSize(), t.getSize())).sum();
        long uploadSpeed = UploadProgressListenerHolder.totalSpeed();
        long downloadSpeed = DownloadProgressListenerHolder.totalSpeed();

        EstimateResponse response = new EstimateResponse();
        response.setUploadSpeed(uploadSpeed);
        response.setUploadSpeedText(UploadProgressListenerHolder.formatSpeed(uploadSpeed));
        response.setUploadRemainText(remainText(uploadRemain, uploadSpeed));
        response.setDownloadSpeed(downloadSpeed);
        response.setDownloadSpeedText(UploadProgressListenerHolder.formatSpeed(downloadSpeed));
        response.setDownloadRemainText(remainText(downloadRemain, downloadSpeed));
        response.setTaskCount(uploadTasks.size() + downloadTasks.size());
        return response;
    }

    static long remain(Long totalSize, Long size) {
        long total = totalSize == null ? 0L : totalSize;
        long done = size == null ? 0L : size;
        return Math.max(total - done, 0L);
    }

    /**
     * With no speed there is no estimate; otherwise the seconds are rounded up, so 1 byte left at
     * 1000 B/s shows "00:00:01".
     */
    static String remainText(long remain, long speed) {
        if (speed <= 0) {
            return "--:--:--";
        }
        return DateTimeUtils.secondsFormat((remain + speed - 1) / speed);
    }

    @Override
    public PriorityUploadTaskResponse priority(PriorityUploadTaskRequest request) {
        UploadTaskBean task = new UploadTaskBean();
        task.setId(request.getId());
        task.setPriority(request.getPriority());
        iUploadTaskService.updatePriority(task);
        PriorityUploadTaskResponse response = new PriorityUploadTaskResponse();
        response.setId(task.getId());
        response.setPriority(task.getPriority());
        return response;
    }
}
