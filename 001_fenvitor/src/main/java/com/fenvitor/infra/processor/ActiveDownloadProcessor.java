/*
 * Runs a worker loop that repeatedly asks the download manager for the highest-priority pending
 * file and downloads it, sleeping on a shared lock when there is nothing to do. Each download
 * resolves the local and temporary paths, may skip an existing file, refreshes an expired
 * pre-signed URL, blocks until the disk has room, and then transfers the file. Every outcome is
 * written back through the file service as a state and remark. Other code wakes idle workers with
 * trigger or triggerAll and stops them by putting objects on QUIT_SIGNAL_QUEUE. StaticObjects must
 * be populated before a processor is constructed.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主动下载线程处理
 */
public class ActiveDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ActiveDownloadProcessor.class);

    /**
     * 业务相关对象
     */
    private final IDownloadManager iDownloadManager;
    private final IDownloadFileService iDownloadFileService;

    /**
     * 存放重试次数计数，防止无限重试
     * key：taskId，value:resumeCount
     */
    Map<String, Integer> resumeCounter = new HashMap<>();

    /**
     * Reads the manager from StaticObjects at construction time, so a null manager there throws
     * NullPointerException on the next line.
     */
    public ActiveDownloadProcessor() {
        this.iDownloadManager = StaticObjects.iDownloadManager;
        this.iDownloadFileService = iDownloadManager.downloadFileService();
    }

    /**
     * 用于唤醒线程处理的锁
     */
    private static final Object lock = new Object();

    /**
     * 退出线程信号
     */
    public static final LinkedBlockingQueue<Object> QUIT_SIGNAL_QUEUE = new LinkedBlockingQueue<>();

    /**
     * The quit check runs before each fetch, so a worker that is busy downloading only notices a
     * quit signal once that file finishes.
     */
    @Override
    public void run() {
        while (true) {
            if (isQuit()) {
                log.info("quit ActiveDownloadProcessor");
                return;
            }
            // A null result means no work, and the worker sleeps until it is triggered or the
            // timeout expires before polling again.
            ActiveDownloadMode activeDownloadMode = iDownloadManager.findByBigPriority();
            if (activeDownloadMode == null) {
                waitMoment();
                continue;
            }
            download(activeDownloadMode.getTaskBean(), activeDownloadMode.getFileBean());
        }
    }

    /**
     * poll removes the element it returns, so each queued object stops exactly one worker;
     * stopping N workers needs N signals.
     */
    boolean isQuit() {
        return null != QUIT_SIGNAL_QUEUE.poll();
    }

    /**
     * 闲时等待锁触发
     */
    void waitMoment() {
        // Waits at most 300000 ms (5 minutes), so a missed trigger delays pending work by no more
        // than that. An interrupt is logged and the loop simply continues.
        synchronized (lock) {
            try {
                // 设定等待限制时间
                lock.wait(1000 * 60 * 5);
            } catch (InterruptedException e) {
                log.error("ActiveDownloadProcessor waitMoment error", e);
            }
        }
        log.info("waitMoment ActiveDownloadProcessor");
    }

    /**
     * 触发处理线程（可添加于任意业务场景）
     */
    public static void trigger() {
        // notify wakes only one worker blocked in waitMoment; it has no effect if no worker is
        // waiting at that moment.
        synchronized (lock) {
            lock.notify();
        }
        log.info("trigger ActiveDownloadProcessor");
    }

    /**
     * 触发所有处理线程（可添加于任意业务场景）
     */
    public static void triggerAll() {
        // Wakes every worker currently waiting on the lock, for example after many files become
        // available at once.
        synchronized (lock) {
            lock.notifyAll();
        }
        log.info("trigger ActiveDownloadProcessor");
    }

    /**
     * 检查是否可以断点续传
     * 以taskId为唯一依据计数，当次数超过10次后返回false
     *
     * @param taskId 检查的任务
     * @return 是否具备条件继续查找断点续传
     */
    boolean resumeAble(String taskId) {
        // Counts calls per task and stops incrementing at 11. For example, calls 1 through 10
        // return true, the 11th sets the count to 11 and returns false, and later calls stay at 11
        // and return false. The plain HashMap is not synchronized.
        Integer count = resumeCounter.get(taskId);
        if (count == null) {
            count = 1;
        } else if (count <= 10) {
            count++;
        }
        resumeCounter.put(taskId, count);
        return count <= 10;
    }

    /**
     * 下载方法
     * @param taskBean 任务记录
     * @param fileBean 文件记录
     */
    void download(DownloadTaskBean taskBean, DownloadFileBean fileBean) {

        // Captured up front so the catch block can still log the task even if path resolution
        // fails.
        String taskId = taskBean.getId();

        try {

            // 计算文件的存放路径
            Path target = DownloadResultFileUtils.downloadPath(taskBean.getRoot(), fileBean.getPath(), fileBean.getJobGroupId());
            // The temporary path is derived from the final target, and the transfer writes to this
            // path rather than to target.
            Path targetTmp = FileNameUtils.downloadTmpPath(fileBean, target);

            // 下载策略：跳过已存在的文件
            if (Objects.equals(taskBean.getDuplicateFileNamePolicy(), 3) && Files.exists(target)) {
                log.info("result file [{}] exists, skip download", target);
                fileBean.setState(DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(fileBean);
                iDownloadManager.downloaded(taskBean.getFarm(), fileBean);
                return;
            }

            // 获取下载地址，如果地址过期则重新获取
            boolean generateDownloadUrl = generateDownloadUrl(taskBean, fileBean);
            if (!generateDownloadUrl) {
                return;
            }

            // 磁盘容量检测（容量不足时进行阻塞）
            while (!diskSpaceCheck(target, fileBean.getSize())) {
                log.error("Insufficient disk capacity for {}", taskBean.getRoot());
                if (!Objects.equals(fileBean.getState(), DownloadFileState.FAILURE_UNKNOWN)) {
                    fileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                    fileBean.setRemark("Insufficient disk capacity -> " + taskBean.getRoot());
                    iDownloadFileService.updateStateAndRemark(fileBean);
                }
                // 阻塞90秒
                BlockUtils.sleep(90_000);
            }

            // 开始下载文件
            if (!Objects.equals(fileBean.getState(), DownloadFileState.ING)) {
                fileBean.setState(DownloadFileState.ING);
                fileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(fileBean);
            }
            // Overwrites the bean's path in memory with the temporary path just before the
            // transfer, so the log lines and the downloader see the temp location.
            fileBean.setPath(targetTmp.toString());
            log.info("task [{}] start download file {}", taskId, fileBean);
            // The per-task flag from ProcessorHolder is passed into the downloader so that other
            // code can stop this transfer mid-way.
            AtomicBoolean runnable = ProcessorHolder.runnableFlag(taskId);
            DownloadFileResult result = DownloadFileUtils.downloadFileWithAutoRetry(taskBean.getFarm(), fileBean, runnable,true);
            log.info("task [{}] end download file {} result:{}", taskId, fileBean, result);

            // 下载结果处理
            if (result.isSuccessful()) {
                // SUCCESS is stored before extraction, so a failure inside extract reaches the
                // catch block and overwrites it with FAILURE_UNKNOWN.
                fileBean.setState(DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(fileBean);
                // 判断是否需要解压
                iDownloadManager.extract(taskBean, fileBean, target, targetTmp);
                iDownloadManager.downloaded(taskBean.getFarm(), fileBean);
            } else if (Objects.equals(result.getErrorCode(), DownloadFileResult.PAUSED)) {
                // Re-reads the stored record because it may already have been marked SUCCESS
                // elsewhere; in that case PAUSED must not overwrite it.
                DownloadFileBean bean = iDownloadFileService.findById(fileBean.getId());
                if (Objects.equals(bean.getState(), DownloadFileState.SUCCESS)) {
                    return;
                }
                fileBean.setState(DownloadFileState.PAUSED);
                fileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(fileBean);
            } else {
                fileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                // The remark combines the code and the message, for example "code:message".
                fileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                iDownloadFileService.updateStateAndRemark(fileBean);
            }
        }
        // 下载结果异常处理
        catch (Exception e) {
            log.error("task [{}] download file {} error", taskId, fileBean, e);
            fileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
            // A null exception message is stored as "unknown" so the remark is never null.
            fileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(fileBean);
        }
    }

    /**
     * 获取下载地址，如果地址过期则重新获取
     * @param taskBean 任务记录
     * @param downloadFileBean 文件记录
     * @return 是否获取到可用的下载地址
     */
    public boolean generateDownloadUrl(DownloadTaskBean taskBean, DownloadFileBean downloadFileBean) {
        // Makes a network call only when the stored URL has expired. The remote id is sent with
        // type "1", a new pre-signed URL is persisted, and false is returned when no usable URL is
        // obtained.
        try {

            // 上次生成的下载地址未过期，直接返回true
            if (!downloadFileBean.isExpired()) {
                return true;
            }

            // 根据farm获取transporter的连接信息
            Integer farmId = taskBean.getFarm();
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
            String jwtToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            // 根据文件id重新生成下载地址
            ResultFileAttributeRequest request = new ResultFileAttributeRequest();
            request.setId(downloadFileBean.getRemoteId());
            request.setType("1");
            ResultFileAttributeBean resultFileAttributeBean = StaticObjects.transporterApi.resultFileDetail(
                    endpoint,
                    jwtToken,
                    request,
                    9);

            // A null reply is recorded as a server error, while a reply without a URL is recorded
            // as File Not Found; both return false.
            if(resultFileAttributeBean == null){
                downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark("transporter server error");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return false;
            }

            if (resultFileAttributeBean.getPreSignedUrl() == null) {
                downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark("File Not Found");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return false;
            }

            log.info("result file generate download url {} {}", downloadFileBean.getId(), resultFileAttributeBean.getPreSignedUrl());

            // 刷新数据库url并保存
            downloadFileBean.setUrl(resultFileAttributeBean.getPreSignedUrl());
            iDownloadFileService.refreshUrl(downloadFileBean);

            return true;
        } catch (Exception e) {
            log.error("generate Download Url error", e);
            return false;
        }
    }

    /**
     * 磁盘容量检测
     * 使用nio检测所在磁盘上可使用的空间
     * @param target 存放路径
     * @param size 文件大小
     * @return 空间是否足够（检测出错时返回true）
     */
    public boolean diskSpaceCheck(Path target, long size) {
        // Returns true only if usable space is above 1 GB and also above the file size. For
        // example, 5 GB free with a 6 GB file gives false, and 800 MB free with a 1 MB file also
        // gives false.
        try {
            // setup disk storage location
            Path parent = target.getParent();
            // Directory creation errors are ignored here; if the parent is then missing,
            // getFileStore throws and the outer catch returns true.
            try {
                Files.createDirectories(parent);
            } catch (IOException ignore) {}

            // disk storage file check
            FileStore store = Files.getFileStore(parent);

            // usable based on the quota available to the current user
            final long usableSpace = store.getUsableSpace();

            // don't continue if less than 1GB available *or* not enough space
            return (usableSpace > FileSizeUtils.ONE_GB)
                && (usableSpace > size);
        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            return true;
        }
    }

    /**
     * Holder pairing a task with one of its files, returned by the manager as the next unit of
     * download work.
     */
    public static class ActiveDownloadMode {

        private DownloadTaskBean taskBean;

        private DownloadFileBean fileBean;

        public DownloadTaskBean getTaskBean() {
            return taskBean;
        }

        public DownloadFileBean getFileBean() {
            return fileBean;
        }

        public void setTaskBean(final DownloadTaskBean taskBean) {
            this.taskBean = taskBean;
        }

        public void setFileBean(final DownloadFileBean fileBean) {
            this.fileBean = fileBean;
        }

        /**
         * Value equality on both beans, with null fields treated as equal to each other; canEqual
         * keeps the check symmetric with subclasses.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ActiveDownloadProcessor.ActiveDownloadMode other)) {
                return false;
            }
            if (!other.canEqual(this)) {
                return false;
            }
            final Object this$taskBean = this.getTaskBean();
            final Object other$taskBean = other.getTaskBean();
            if (this$taskBean == null ? other$taskBean != null : !this$taskBean.equals(other$taskBean)) {
                return false;
            }
            final Object this$fileBean = this.getFileBean();
            final Object other$fileBean = other.getFileBean();
            if (this$fileBean == null ? other$fileBean != null : !this$fileBean.equals(other$fileBean)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ActiveDownloadProcessor.ActiveDownloadMode;
        }

        /**
         * Combines both beans with multiplier 59 and uses 43 for a null field, consistent with
         * equals.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $taskBean = this.getTaskBean();
            result = result * PRIME + ($taskBean == null ? 43 : $taskBean.hashCode());
            final Object $fileBean = this.getFileBean();
            result = result * PRIME + ($fileBean == null ? 43 : $fileBean.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ActiveDownloadProcessor.ActiveDownloadMode(taskBean=" + this.getTaskBean() + ", fileBean=" + this.getFileBean() + ")";
        }
    }

}
