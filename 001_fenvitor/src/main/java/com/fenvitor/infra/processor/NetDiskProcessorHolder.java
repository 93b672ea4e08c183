/*
 * Routes net-disk work onto fixed thread pools and keeps one shared AtomicBoolean per task id,
 * which every processor built for that task receives so that stop and resume can flip it. Callers
 * submit through scan, dispatch, upload or download; each one looks up or creates the task's flag,
 * wraps the bean in a processor and picks a pool. Uploads are routed by the Aspera switch and then
 * by file size, and downloads by file classify. The resize methods retune the upload and
 * result-download pools at run time, and changeUploadEngine moves waiting upload jobs between the
 * default pools and the Aspera executor.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.FileClassify;
import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IUploadFileService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetDiskProcessorHolder {

    private static final Logger log = LoggerFactory.getLogger(NetDiskProcessorHolder.class);

    /**
     * Maps task id to the run flag shared by all processors of that task; an entry is made on
     * first submit and only leaves through remove.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> runnableFlagContainer = new ConcurrentHashMap<>();

    /**
     * 扫描上传任务单线程池
     */
    static DefaultThreadPoolExecutor scanUploadThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-SCAN"));

    /**
     * 扫描下载任务单线程池
     */
    static DefaultThreadPoolExecutor scanDownloadThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("DOWNLOAD-SCAN"));

    /**
     * 调度上传任务单线程池
     */
    static DefaultThreadPoolExecutor uploadDispatchThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-DISPATCH"));

    /**
     * 大文件上传线程池
     */
    public static DefaultThreadPoolExecutor uploadBigFileThreadPoolExecutor = new DefaultThreadPoolExecutor(2, 2,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-BIG"));

    /**
     * 小文件上传线程池
     */
    public static DefaultThreadPoolExecutor uploadSmallFileThreadPoolExecutor = new DefaultThreadPoolExecutor(10, 10,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-SMALL"));

    /**
     * 资源文件下载线程池
     */
    static DefaultThreadPoolExecutor resourceDownloadThreadPoolExecutor = new DefaultThreadPoolExecutor(3, 3,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("RESOURCE-DOWNLOAD"));

    /**
     * 结果文件下载线程池
     */
    static DefaultThreadPoolExecutor resultDownloadThreadPoolExecutor = new DefaultThreadPoolExecutor(10, 10,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("RESULT-DOWNLOAD"));

    /**
     * Returns the task's existing flag, or creates one set to true, so every processor of one task
     * holds the same object and one stop call reaches them all.
     */
    static AtomicBoolean runnableFlag(String taskId) {
        AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
        if (runnableFlag == null) {
            AtomicBoolean newFlag = new AtomicBoolean(true);
            // Two threads can both see null above; putIfAbsent lets only one insert, and the loser
            // returns the winner's flag instead of its own new one.
            runnableFlag = runnableFlagContainer.putIfAbsent(taskId, newFlag);
            return runnableFlag == null ? newFlag : runnableFlag;
        } else {
            return runnableFlag;
        }
    }

    /**
     * Queues a scan of upload resources on the single scan-upload thread, so upload scans of
     * different tasks run one after another.
     */
    public static void scan(final NetDiskTaskBean taskBean, final INetDiskManager iNetDiskManager,
                            final IUploadFileService iUploadFileService) {
        String taskId = taskBean.getId();
        AtomicBoolean runnableFlag = runnableFlag(taskId);
        NetDiskScanUploadResourceProcessor processor = new NetDiskScanUploadResourceProcessor(iNetDiskManager, taskBean,
                        iUploadFileService, runnableFlag);
        scanUploadThreadPoolExecutor.execute(processor);
    }

    /**
     * Queues a download scan on its own single thread; that processor also pages through and
     * submits the downloads itself, so the next queued scan waits until it has finished.
     */
    public static void scan(final NetDiskTaskBean taskBean, final INetDiskManager iNetDiskManager,
                            final IDownloadFileService iDownloadFileService, final TransporterApi transporterApi) {
        String taskId = taskBean.getId();
        AtomicBoolean runnableFlag = runnableFlag(taskId);
        NetDiskScanDownloadProcessor processor = new NetDiskScanDownloadProcessor(iNetDiskManager, taskBean,
                        iDownloadFileService, runnableFlag, transporterApi);
        scanDownloadThreadPoolExecutor.execute(processor);
    }

    /**
     * Queues upload dispatching on one thread, which keeps dispatch work for all tasks serial.
     */
    public static void dispatch(final NetDiskTaskBean taskBean, final INetDiskManager iNetDiskManager,
                                final IUploadFileService iUploadFileService) {
        String taskId = taskBean.getId();
        AtomicBoolean runnableFlag = runnableFlag(taskId);
        NetDiskDispatchUploadResourceProcessor processor = new NetDiskDispatchUploadResourceProcessor(iNetDiskManager,
                        taskBean, iUploadFileService, runnableFlag);
        uploadDispatchThreadPoolExecutor.execute(processor);
    }

    /**
     * True while a dispatch job is running or still waiting; both figures come from the executor
     * and are approximate, so the answer can lag a job that is just starting or ending.
     */
    public static boolean isDispatching() {
        return uploadDispatchThreadPoolExecutor.getActiveCount() > 0
                        || uploadDispatchThreadPoolExecutor.getQueue().size() > 0;
    }

    /**
     * The flag is read per submit, so jobs queued before the switch changes stay where they were
     * until changeUploadEngine moves them.
     */
    public static void upload(final UploadFileBean uploadFileBean, final NetDiskTaskBean taskBean,
                              final INetDiskManager iNetDiskManager, final IUploadFileService iUploadFileService) {
        String taskId = taskBean.getId();
        AtomicBoolean runnableFlag = runnableFlag(taskId);
        NetDiskUploadProcessor uploadProcessor = new NetDiskUploadProcessor(uploadFileBean, iNetDiskManager, taskBean,
                        iUploadFileService, runnableFlag);
        if (GlobalConfig.asperaEnabled.get()) {
            AsperaUploadProcessor.execute(uploadProcessor);
        } else {
            execute(uploadProcessor);
        }
    }

    /**
     * Marks the processor for the default engine before routing it, which also resets jobs pulled
     * back from the Aspera queue.
     */
    static void execute(NetDiskUploadProcessor processor) {
        processor.setTransmitEngine(TransmitEngine.DEFAULT);
        long size = processor.size();
        // 4 MB
        if (size <= 4194304L) {
            uploadSmallFileThreadPoolExecutor.execute(processor);
        } else {
            uploadBigFileThreadPoolExecutor.execute(processor);
        }
    }

    /**
     * Download processors take the same per-task flag, so stopping a task also halts its queued
     * downloads.
     */
    public static void download(DownloadFileBean downloadFileBean, NetDiskTaskBean taskBean) {
        String taskId = taskBean.getId();
        AtomicBoolean runnableFlag = runnableFlag(taskId);
        NetDiskDownloadProcessor downloadProcessor = new NetDiskDownloadProcessor(downloadFileBean, taskBean,
                        runnableFlag);
        Integer type = downloadFileBean.getType();
        // Only the resource classify picks the resource pool; a null or any other type goes to the
        // result-file pool.
        if (Objects.equals(FileClassify.RESOURCE_FILE, type)) {
            resourceDownloadThreadPoolExecutor.execute(downloadProcessor);
        } else {
            resultDownloadThreadPoolExecutor.execute(downloadProcessor);
        }
    }

    /**
     * Only flips an existing flag; processors check it themselves, so work already in progress
     * ends at its next check rather than at once.
     */
    public static void stop(final String taskId) {
        try {
            log.info("stop task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            // With no entry nothing is created, so a stop sent before the first submit has no
            // effect and later processors start with a true flag.
            if (runnableFlag == null) {
                log.info("stop task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(false);
            log.info("stop task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("stop task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Sets the shared flag back to true; a processor that already returned on seeing false is not
     * restarted by this.
     */
    public static void resume(final String taskId) {
        try {
            log.info("resume task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            if (runnableFlag == null) {
                log.info("resume task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(true);
            log.info("resume task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("resume task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Returns a snapshot of the task ids that have a flag; the map iterator is weakly consistent,
     * so ids added during the loop may or may not appear.
     */
    public static List<String> tasks() {
        List<String> taskIds = new ArrayList<>();
        for (Map.Entry<String, AtomicBoolean> entry : NetDiskProcessorHolder.runnableFlagContainer.entrySet()) {
            taskIds.add(entry.getKey());
        }
        return taskIds;
    }

    /**
     * Processors already holding the old flag keep it; a later submit for the same id creates a
     * fresh true flag, which stop then changes instead of the old one.
     */
    public static void remove(final String taskId) {
        try {
            log.info("remove task [{}] from runnable Flag container", taskId);
            runnableFlagContainer.remove(taskId);
            log.info("remove task [{}] from runnable Flag container success", taskId);
        } catch (Exception e) {
            log.error("remove task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Makes core and maximum equal to the requested size; a size of 0 or less, or one equal to the
     * current maximum, leaves the pool unchanged.
     */
    public static void resetSmallFileThreadPool(int size) {
        int currentSize = uploadSmallFileThreadPoolExecutor.getMaximumPoolSize();
        // When shrinking, core is lowered first so it never exceeds the maximum; the executor
        // rejects a core size larger than its maximum.
        if (currentSize > size && size > 0) {
            uploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
            uploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            uploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
            uploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    /**
     * Same resize rule as the small-file pool, applied to the big-file pool.
     */
    public static void resetBigFileThreadPool(int size) {
        int currentSize = uploadBigFileThreadPoolExecutor.getMaximumPoolSize();
        if (currentSize > size && size > 0) {
            uploadBigFileThreadPoolExecutor.setCorePoolSize(size);
            uploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            uploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
            uploadBigFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    /**
     * Resizes only the result-file download pool; the resource download pool keeps its three
     * threads.
     */
    public static void resetDownloadThreadPoolSize(int size) {
        int currentSize = resultDownloadThreadPoolExecutor.getMaximumPoolSize();
        if (currentSize > size && size > 0) {
            resultDownloadThreadPoolExecutor.setCorePoolSize(size);
            resultDownloadThreadPoolExecutor.setMaximumPoolSize(size);
            log.info("result Download Thread Pool size down reset {}", size);
        } else if (currentSize < size) {
            resultDownloadThreadPoolExecutor.setMaximumPoolSize(size);
            resultDownloadThreadPoolExecutor.setCorePoolSize(size);
            log.info("result Download Thread Pool size up reset {}", size);
        }
    }

    /**
     * Splits a total thread budget between the two upload pools. For example 2 gives 1 and 1, 10
     * gives 7 small and 3 big, 20 gives 16 and 4, and 31 gives 15 and 15 because of integer
     * division.
     */
    public static void resetUploadThreadPoolSize(int size) {
        log.info("resetUploadThreadPoolSize size: {}", size);
        if (size <= 2) {
            resetSmallFileThreadPool(1);
            resetBigFileThreadPool(1);
        } else if (size <= 12) {
            resetSmallFileThreadPool(size - 3);
            resetBigFileThreadPool(3);
        } else if (size <= 24) {
            resetSmallFileThreadPool(size - 4);
            resetBigFileThreadPool(4);
        } else {
            resetSmallFileThreadPool(size / 2);
            resetBigFileThreadPool(size / 2);
        }
    }

    /**
     * Moves only jobs still waiting in a queue; jobs already running finish on the engine they
     * started with.
     */
    public static void changeUploadEngine() {
        if (GlobalConfig.asperaEnabled.get()) {
            log.info("change to aspera Engine by core count: {}", AsperaUploadProcessor.executor.getCorePoolSize());
            BlockingQueue<Runnable> queue = uploadSmallFileThreadPoolExecutor.getQueue();
            Runnable task;
            // poll empties the queue one job at a time, and each job is resubmitted to the Aspera
            // executor.
            while ((task = queue.poll()) != null) {
                if (task instanceof NetDiskUploadProcessor processor) {
                    AsperaUploadProcessor.execute(processor);
                }
            }
            queue = uploadBigFileThreadPoolExecutor.getQueue();
            while ((task = queue.poll()) != null) {
                if (task instanceof NetDiskUploadProcessor processor) {
                    AsperaUploadProcessor.execute(processor);
                }
            }
        } else {
            log.info("change to default Engine by core count: {}-{}", uploadBigFileThreadPoolExecutor.getCorePoolSize(),
                            uploadSmallFileThreadPoolExecutor.getCorePoolSize());
            // Going back to the default engine, each waiting Aspera job passes through execute,
            // which marks its engine and sorts it into the small or big pool by size.
            BlockingQueue<Runnable> queue = AsperaUploadProcessor.executor.getQueue();
            Runnable task;
            while ((task = queue.poll()) != null) {
                if (task instanceof NetDiskUploadProcessor processor) {
                    execute(processor);
                }
            }
        }
    }

}
