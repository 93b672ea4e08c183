/*
 * Downloads one file record of a net-disk task and keeps its stored state in step. run waits for
 * disk room, returns early if the stored record is already paused or done, and then marks it in
 * progress. For result tasks, it rebuilds the path under a download root expanded from mission
 * details. DownloadFileUtils fetches the file to a temporary path with retries; on success,
 * IDownloadManager.extract receives both the final and temporary paths, and otherwise the record
 * ends as failed or paused. The shared runnable flag is checked before start and after each space
 * wait, and it is also handed to the download call.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetDiskDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NetDiskDownloadProcessor.class);
    private final DownloadFileBean downloadFileBean;
    private final NetDiskTaskBean taskBean;
    private final IDownloadManager iDownloadManager;
    private final IDownloadFileService iDownloadFileService;
    private final AtomicBoolean runnable;

    /**
     * Takes the manager from StaticObjects and the file service from that manager, so
     * StaticObjects.iDownloadManager must be set before this runs.
     */
    public NetDiskDownloadProcessor(DownloadFileBean downloadFileBean, NetDiskTaskBean taskBean, AtomicBoolean runnable) {
        this.downloadFileBean = downloadFileBean;
        this.taskBean = taskBean;
        iDownloadManager = StaticObjects.iDownloadManager;
        iDownloadFileService = iDownloadManager.downloadFileService();
        this.runnable = runnable;
    }

    public NetDiskDownloadProcessor(final DownloadFileBean downloadFileBean, final NetDiskTaskBean taskBean,
                                    final IDownloadManager iDownloadManager, final IDownloadFileService iDownloadFileService,
                                    final AtomicBoolean runnable) {
        this.downloadFileBean = downloadFileBean;
        this.taskBean = taskBean;
        this.iDownloadManager = iDownloadManager;
        this.iDownloadFileService = iDownloadFileService;
        this.runnable = runnable;
    }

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

            // Rechecks every 90 seconds until there is enough space. State 300 and the remark are
            // written only when the state is not already 300, not on every retry. A paused or
            // stopped task ends the wait with the file queued (100) again, for its resume.
            while (!diskSpaceCheck()) {
                BlockUtils.sleep(90000L);
                if (isInterrupt()) {
                    downloadFileBean.setState(DownloadFileState.QUEUE);
                    downloadFileBean.setRemark("");
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                    return;
                }
                log.error("Insufficient disk capacity for {}", GlobalConfig.downloadRoot);
                if (!Objects.equals(downloadFileBean.getState(), DownloadFileState.FAILURE_UNKNOWN)) {
                    downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                    downloadFileBean.setRemark("Insufficient disk capacity -> " + taskBean.getLocalPath());
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }

            }


            // If the stored record is already PAUSED or SUCCESS, the download is skipped and the
            // record is left unchanged.
            if (stateCheck()) {
                return;
            }

            // The empty remark also clears the disk-capacity remark written during the wait.
            downloadFileBean.setState(DownloadFileState.ING);
            downloadFileBean.setRemark("");
            iDownloadFileService.updateStateAndRemark(downloadFileBean);

            // 结果任务：替换下载根路径中的变量
            if (taskBean.isResultTask()) {
                MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(downloadFileBean.getJobGroupId());

                // Each placeholder present is replaced by a value cleaned with pathSegment. {1} is
                // the mission name without its last extension, so "plan.v2.zip" becomes "plan.v2".
                String root = GlobalConfig.downloadRoot;
                if (root.contains("{1}")) {
                    String name = missionDetail.getName();
                    if (missionDetail.getName().contains(".")) {
                        int i = missionDetail.getName().lastIndexOf(".");
                        name = missionDetail.getName().substring(0, i);
                    }
                    name = pathSegment(name);
                    root = root.replace("{1}", name);
                }

                if (root.contains("{2}")) {
                    root = root.replace("{2}", pathSegment(missionDetail.getTaskName()));
                }

                if (root.contains("{3}")) {
                    String submitTime = missionDetail.getSubmitTime();
                    // A blank submitTime, or one shorter than 10 characters, leaves {3} in the
                    // root as written.
                    if (StringUtils.isNotBlank(submitTime) && submitTime.length() >= 10) {
                        root = root.replace("{3}", pathSegment(submitTime.substring(0, 10)));
                    }
                }

                if (root.contains("{4}")) {
                    root = root.replace("{4}", pathSegment(missionDetail.getNumber()));
                }

                if (root.contains("{5}")) {
                    String sceneName = missionDetail.sceneName();
                    if (sceneName != null) {
                        root = root.replace("{5}", pathSegment(sceneName));
                    } else {
                        // Without a scene name the placeholder is removed together with its slash,
                        // so "/out/{5}/files" becomes "/out/files".
                        root = root.replace("{5}/", "").replace("{5}", "");
                    }
                }

                // After normalizing, the joined path must stay under the expanded root. With root
                // /out, a record path ../etc/x resolves to /etc/x and throws, and the catch below
                // stores the error. Other tasks use the stored path unchanged.
                Path joined = Paths.get(root, downloadFileBean.getPath());
                Path rootPath = Paths.get(root).toAbsolutePath().normalize();
                if (!joined.toAbsolutePath().normalize().startsWith(rootPath)) {
                    throw new IOException("download path outside of root: " + downloadFileBean.getPath());
                }
                String path = joined.toString();
                downloadFileBean.setPath(path);
            }

            final Path target = Paths.get(downloadFileBean.getPath());
            // The bean's path becomes the temporary path for the download, while target keeps the
            // final path for extract.
            final Path targetTmp = FileNameUtils.downloadTmpPath(downloadFileBean, target);
            downloadFileBean.setPath(targetTmp.toString());

            log.info("task [{}] start download file {}", taskId, downloadFileBean);

            DownloadFileResult result = DownloadFileUtils.downloadFileWithAutoRetry(taskBean.getFarmId(), downloadFileBean, runnable, false);

            log.info("task [{}] end download file {} result:{}", taskId, downloadFileBean, result);


            if (result.isSuccessful()) {
                downloadFileBean.setState(DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(downloadFileBean);
                iDownloadManager.extract(taskBean, downloadFileBean, target, targetTmp);
                return;
            }

            // Any error code other than PAUSED is stored as FAILURE_UNKNOWN with the remark
            // "code:message".
            if (!Objects.equals(result.getErrorCode(), DownloadFileResult.PAUSED)) {
                downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
            } else {
                // On a pause the record is read again, and a record already stored as SUCCESS is
                // not overwritten with PAUSED.
                DownloadFileBean bean = iDownloadFileService.findById(downloadFileBean.getId());
                if (!Objects.equals(bean.getState(), DownloadFileState.SUCCESS)) {
                    downloadFileBean.setState(DownloadFileState.PAUSED);
                    downloadFileBean.setRemark("");
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
            }
        } catch (Exception e) {
            log.info("task [{}] upload file {} error", taskId, downloadFileBean, e);
            downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
            // Any exception marks the record FAILURE_UNKNOWN, with its message as remark, or
            // "unknown" when it has none.
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(downloadFileBean);
        }
    }

    /**
     * Checks the file store that holds the parent of the task's local path, creating that
     * directory first and ignoring a failure to do so. It passes only when usable space exceeds
     * both one GB and the file size: with 5 GB free, a 6 GB file fails and a 2 GB file passes. Any
     * error returns true, so the wait in run does not spin on it.
     */
    public boolean diskSpaceCheck() {
        try {
            Path path = Paths.get(taskBean.getLocalPath());

            try {
                path = path.getParent();
                Files.createDirectories(path);
            } catch (IOException ignored) {

            }
            FileStore store = Files.getFileStore(path);
            long usableSpace = store.getUsableSpace();

            return usableSpace > FileSizeUtils.ONE_GB && usableSpace > downloadFileBean.getSize();

        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            return true;
        }

    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c" gives "a_b_c". A result
     * that is exactly . or .. becomes _ or __, so each value stays a single path name.
     */
    private static String pathSegment(String value) {
        String segment = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        return (segment.equals(".") || segment.equals("..")) ? segment.replace('.', '_') : segment;
    }

    /**
     * Reads the record by id from the service rather than from the in-memory bean, so a pause or
     * completion stored elsewhere is seen.
     */
    public boolean stateCheck() {
        DownloadFileBean bean = iDownloadFileService.getById(downloadFileBean.getId());
        return (Objects.equals(bean.getState(), DownloadFileState.PAUSED) || Objects.equals(bean.getState(), DownloadFileState.SUCCESS));
    }
}
