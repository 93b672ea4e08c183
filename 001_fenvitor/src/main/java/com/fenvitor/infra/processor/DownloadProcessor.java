/*
 * Downloads one result file of a download task and writes each state change through
 * IDownloadFileService. It waits until the disk under the task root has room, skips the file if
 * its stored state is already PAUSED or SUCCESS, and marks it ING. It then asks the hippo API
 * whether the job may be downloaded and downloads with auto-retry to a path built from the task
 * root. The shared runnable flag is this class's stop signal and is also handed to the download,
 * so clearing it stops work between steps and inside the transfer.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDownloadable;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DownloadProcessor.class);
    private final DownloadFileBean downloadFileBean;
    private final DownloadTaskBean taskBean;
    private final IDownloadFileService iDownloadFileService;
    /**
     * Shared with the caller; false means paused or stopped.
     */
    private final AtomicBoolean runnable;

    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {
        String taskId = taskBean.getId();
        try {
            if (isInterrupt()) {
                return;
            }
            // 空间检测
            while (!diskSpaceCheck()) {
                log.error("Insufficient disk capacity for {}", taskBean.getRoot());
                // disk is full,90s query again
                if (!Objects.equals(downloadFileBean.getState(), DownloadFileState.FAILURE_UNKNOWN)) {
                    // The failure state is written only on the first full-disk pass, because the
                    // in-memory bean keeps it afterwards, so there is no write every 90 seconds.
                    downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                    downloadFileBean.setRemark("Insufficient disk capacity -> " + taskBean.getRoot());
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
                BlockUtils.sleep(90000L);
                // A paused or stopped task ends the wait; resuming it queues the file again.
                if (isInterrupt()) {
                    return;
                }
            }
            // 先查询数据库，如果变更过状态，这个文件就不再下载了，比如刚从停止状态转换为等待状态
            if (stateCheck()) {
                // Nothing is written on this return, so the stored state stays as it was found.
                return;
            }
            // 把等待状态改为下载中
            downloadFileBean.setState(DownloadFileState.ING);
            downloadFileBean.setRemark("");
            iDownloadFileService.updateStateAndRemark(downloadFileBean);
            // 询问文件是否可下载
            MissionDownloadable missionDownloadable = StaticObjects.hippoApi.missionDownloadable(taskId,
                    downloadFileBean.getJobGroupId());
            if (!missionDownloadable.downloadable(downloadFileBean.getJobId())) {
                downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark("downloadable false with code : " + missionDownloadable.getCode());
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return;
            }
            // 下载文件
            Path target = DownloadResultFileUtils.downloadPath(taskBean.getRoot(), downloadFileBean.getPath(),
                    downloadFileBean.getJobGroupId());
            // 下载前修改
            String path = target.toString();
            // The resolved target path replaces the bean's path before the bean is handed to the
            // download call.
            downloadFileBean.setPath(path);
            log.info("task [{}] start download file {}", taskId, downloadFileBean);
            DownloadFileResult downloadFileResult =
                    DownloadFileUtils.downloadFileWithAutoRetry(taskBean.getFarm(), downloadFileBean, runnable, false);
            log.info("task [{}] end download file {} result:{}", taskId, downloadFileBean, downloadFileResult);
            if (downloadFileResult.isSuccessful()) {
                downloadFileBean.setState(DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(downloadFileBean);

                // 设置下载结果文件的修改时间
                if (Objects.equals(taskBean.getModifiedTimePolicy(), 2)) {
                    // Only when modifiedTimePolicy equals 2 is the last-modified time set, taking
                    // createTime as epoch milliseconds.
                    FileTime modifiedTime = FileTime.fromMillis(downloadFileBean.getCreateTime());
                    Files.setLastModifiedTime(target, modifiedTime);
                }
            } else {
                // 停止状态，需要判断是否更新过状态
                if (Objects.equals(downloadFileResult.getErrorCode(), DownloadFileResult.PAUSED)) {
                    // The row is re-read, and PAUSED is written only if it is not already SUCCESS,
                    // so a completion recorded meanwhile is kept.
                    DownloadFileBean currentBean = iDownloadFileService.findById(downloadFileBean.getId());
                    if (!Objects.equals(currentBean.getState(), DownloadFileState.SUCCESS)) {
                        downloadFileBean.setState(DownloadFileState.PAUSED);
                        downloadFileBean.setRemark("");
                        iDownloadFileService.updateStateAndRemark(downloadFileBean);
                    }
                } else {
                    downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                    downloadFileBean.setRemark(downloadFileResult.getErrorCode() + ":" + downloadFileResult.getErrorMessage());
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from setLastModifiedTime after SUCCESS was saved, turns
            // the file into FAILURE_UNKNOWN with the message, or "unknown", as its remark.
            log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
            downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(downloadFileBean);
        }
    }

    // 磁盘检测
    public boolean diskSpaceCheck() {
        // Strips up to five trailing path elements while the root still contains a placeholder
        // from {1} to {5}, then creates that directory. It requires usable space above 1 GiB
        // (1,073,741,824 bytes) and above the file size. For the root /data/{1}/{2} the check
        // lands on /data after two steps. Any exception, including a root with no parent left,
        // returns true, so a failed check never blocks the download.
        try {
            Path path = Paths.get(taskBean.getRoot());
            try {
                int levels = 0;
                String root = taskBean.getRoot();
                while (levels < 5 && (root.contains("{1}") || root.contains("{2}") ||
                                             root.contains("{3}") || root.contains("{4}") ||
                                             root.contains("{5}"))) {
                    levels += 1;
                    path = Paths.get(root);
                    path = path.getParent();
                    root = path.toString();
                }
                log.info("结果文件下载前的目录获取 {}", path);
                if (path != null) {
                    // An IOException here is ignored, and getFileStore below then decides the
                    // result.
                    Files.createDirectories(path);
                }
            } catch (IOException ignored) {
            }
            FileStore fileStore = Files.getFileStore(path);
            long usableSpace = fileStore.getUsableSpace();
            // 判断是否大于1g 且 大于文件大小
            return usableSpace > (1024L * 1024L * 1024L) && usableSpace > downloadFileBean.getSize();
        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            return true;
        }
    }

    // 防止当前已经下载完成，更新了状态，但是下载还在执行
    public boolean stateCheck() {
        // True means the stored row is PAUSED or SUCCESS and run must stop without touching it.
        DownloadFileBean storedBean = iDownloadFileService.getById(downloadFileBean.getId());
        return Objects.equals(storedBean.getState(), DownloadFileState.PAUSED) || Objects.equals(storedBean.getState(), DownloadFileState.SUCCESS);
    }

    public DownloadProcessor(final DownloadFileBean downloadFileBean, final DownloadTaskBean taskBean,
                             final IDownloadFileService iDownloadFileService, final AtomicBoolean runnable) {
        this.downloadFileBean = downloadFileBean;
        this.taskBean = taskBean;
        this.iDownloadFileService = iDownloadFileService;
        this.runnable = runnable;
    }
}
