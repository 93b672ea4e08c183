/*
 * Polls for the next upload task in a loop and keeps exactly one task active. A task with no files
 * is marked as a scan failure. A task with nothing left to upload is retried after 5 s. The
 * current task is re-dispatched every 5 s. When a different task comes first, the previous task's
 * workers are stopped and its files are reset before the new one is dispatched. currentTaskId is
 * the only shared state and is touched only by this loop and its getter.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 任务自动调度处理类
 * 由后台轮询方式实现核心逻辑处理，无任务时轮询间隔3秒。
 * 具体功能如下：
 * 1）按排序查询下一项待上传的任务，新任务可停止当前任务
 * 2）核验任务文件数量，文件数为0的任务标记为扫描失败
 * 3）分发任务：异步并发上传文件
 */
@Component
public class AutoDispatchProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AutoDispatchProcessor.class);

    @Resource
    private IUploadTaskService iUploadTaskService;

    @Resource
    private IUploadFileService iUploadFileService;

    // 当前任务 GUID
    private String currentTaskId;

    @Override
    public void run() {
        while (true) {
            try {
                // The current id is passed in so the service can account for the task already in
                // progress when choosing the next one.
                UploadTaskBean uploadTaskBean = iUploadTaskService.firstWaitUploadWithSort(currentTaskId);

                // 如果没有需要上传的任务，等待3秒，重新查询
                if (uploadTaskBean == null) {
                    log.info("current no upload task continue");
                    // Clearing the id when idle means the next task found is treated as new, with
                    // no stop or reset of a prior task.
                    currentTaskId = null;
                    BlockUtils.sleep(3000);
                    continue;
                }

                // 核验任务文件数量，如果文件数为0说明此任务非正常任务
                boolean checked = checkTask(uploadTaskBean);
                if (!checked) {
                    iUploadTaskService.scanFailure(uploadTaskBean.getId(), "no file");
                    continue;
                }

                // 统计待处理的文件总数
                long count = uploadCount(uploadTaskBean);
                // A count of zero also covers counting errors, including the missing-database
                // case, which archives the task before returning 0.
                if (count == 0) {
                    log.error("check Task {} file count result {}", uploadTaskBean.getId(), false);
                    BlockUtils.sleep(5000);
                    continue;
                }

                // 当前任务与之前一致
                if (Objects.equals(currentTaskId, uploadTaskBean.getId())) {
                    log.info("current upload task [{}] continue", uploadTaskBean.getName());
                    // Re-dispatching the same task lets files that are still pending get picked up
                    // by new workers.
                    if (count > 0) {
                        dispatch(uploadTaskBean);
                    }
                    BlockUtils.sleep(5000);
                    continue;
                }

                // 切换任务时，需要停止原任务的处理线程并重置其文件状态
                if (currentTaskId != null) {
                    log.info("stop current upload task [{}] by priority", currentTaskId);
                    // 停止任务
                    ProcessorHolder.stop(currentTaskId);
                    // 重置文件上传状态
                    iUploadFileService.uploadReset(currentTaskId);
                }

                // 切换为新任务
                log.info("current upload task {} [{}]", uploadTaskBean.getId(), uploadTaskBean.getName());
                currentTaskId = uploadTaskBean.getId();
                dispatch(uploadTaskBean);

                BlockUtils.sleep(1000);
            } catch (Exception e) {
                // Sleeps 30 s before logging, so a failure that repeats is retried at most twice a
                // minute.
                BlockUtils.sleep(30000);
                log.error("Auto Dispatch Processor error", e);
            }
        }
    }

    /**
     * 分发上传任务
     * @param uploadTaskBean 上传任务
     */
    void dispatch(UploadTaskBean uploadTaskBean) {
        // When ProcessorHolder.dispatch0 fails and the stored task is still QUEUE or RUNNING, the
        // task is resumed instead of being left stuck.
        String taskId = uploadTaskBean.getId();
        boolean dispatch = ProcessorHolder.dispatch0(uploadTaskBean, iUploadTaskService, iUploadFileService);
        if (!dispatch) {
            log.error("dispatch [{}] error", taskId);
            UploadTaskBean task = iUploadTaskService.findById(taskId);
            if (Objects.equals(task.getState(), UploadTaskState.QUEUE)
                    || Objects.equals(task.getState(), UploadTaskState.RUNNING)) {
                ProcessorHolder.resume(taskId);
            }
        }
    }

    /**
     * 核验任务文件数量，不能为0
     */
    boolean checkTask(UploadTaskBean uploadTaskBean) {
        // Any exception while reading the total count is treated as a failed check, so the caller
        // marks the task as a scan failure.
        try {
            boolean check = uploadTaskBean.getTotalCount() > 0;
            log.info("check Task {} count result {}", uploadTaskBean.getId(), check);
            return check;
        } catch (Exception e) {
            log.error("check Task error", e);
        }
        return false;
    }

    /**
     * 统计待上传的文件总数
     * @param uploadTaskBean 上传任务
     * @return 待上传的文件数，出错时为0
     */
    long uploadCount(UploadTaskBean uploadTaskBean) {
        // An error whose message contains "missing database" archives the task; any other error is
        // only logged. Both cases return 0.
        try {
            return iUploadFileService.countForUpload(uploadTaskBean.getId());
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("check Task {} upload file count result：missing database", uploadTaskBean.getId());
                iUploadTaskService.archive(uploadTaskBean.getId());
            } else {
                log.error("check Task {} upload file count error", uploadTaskBean.getId(), e);
            }
        }
        return 0;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

}
