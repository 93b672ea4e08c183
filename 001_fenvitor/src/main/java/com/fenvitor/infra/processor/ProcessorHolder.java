/*
 * Holds static thread pools and a registry of AtomicBoolean run flags, one per task id, used to
 * start, stop and resume scan, dispatch, upload and resolve work. Each entry point gets or creates
 * the task's flag through runnableFlag, passes it to a new processor, and submits that processor
 * to the matching pool. stop clears the flag, resume sets it again, and remove drops it from the
 * registry. Uploads go to the default upload pool or to AsperaUploadProcessor depending on
 * GlobalConfig.asperaEnabled, and changeUploadEngine moves queued uploads that have not started
 * when that setting changes. The result-download pool is created on the first resize, with one
 * ActiveDownloadProcessor per thread.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

/**
 * 任务持有者
 */
@Slf4j
public class ProcessorHolder {

    /**
     * Maps a task id to its run flag. Every processor of the task holds the same object, so one
     * set(false) reaches all of them. Entries stay until remove is called.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> runnableFlagContainer = new ConcurrentHashMap<>();

    /**
     * Guards only the creation of new flags. Lookups of existing flags read the map without
     * locking.
     */
    static ReentrantLock lock = new ReentrantLock();

    //扫描上传文件线程池
    static DefaultThreadPoolExecutor scanThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("SCAN-UPLOAD"));

    //扫描下载文件线程池
    static DefaultThreadPoolExecutor downloadScanThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("SCAN-DOWNLOAD"));

    //下载文件线程池
    static DefaultThreadPoolExecutor resultDownloadThreadPoolExecutor;

    //调度线程池
    static DefaultThreadPoolExecutor dispatchThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("DISPATCH"));

    //文件上传线程池
    static DefaultThreadPoolExecutor uploadThreadPoolExecutor = new DefaultThreadPoolExecutor(10, 10, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD"));

    //数据解析线程池
    static DefaultThreadPoolExecutor resolveThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("RESOLVE"));

    /**
     * Uses the upload task's id as the key, so upload scans, dispatches and uploads of one task
     * share one flag.
     */
    static AtomicBoolean runnableFlag(UploadTaskBean uploadTaskBean) {
        String taskId = uploadTaskBean.getId();
        return runnableFlag(taskId);
    }


    /**
     * Download tasks share the same registry, keyed by their id.
     */
    static AtomicBoolean runnableFlag(DownloadTaskBean taskBean) {
        String taskId = taskBean.getId();
        return runnableFlag(taskId);
    }

    /**
     * A lock-free read serves existing flags. On a miss, the lock is taken and the map is read
     * again, so two threads asking for a new id at the same time get the same flag. New flags
     * start as true. Example: a scan and an upload that both ask for task t1 first. One thread
     * creates the flag; the other finds it on the second read.
     */
    static AtomicBoolean runnableFlag(final String taskId) {
        AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
        if(runnableFlag==null){
            try{
                lock.lock();
                runnableFlag = runnableFlagContainer.get(taskId);
                if(runnableFlag!=null){
                    return runnableFlag;
                }
                runnableFlag = new AtomicBoolean(true);
                // All creation happens under the lock, so the flag put here is the one returned to
                // every caller.
                runnableFlagContainer.putIfAbsent(taskId, runnableFlag);
            }finally {
                lock.unlock();
            }
        }
        return runnableFlag;
    }

    /**
     * 扫描上传任务文件
     */
    public static void scan(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        // The scan pool has one thread and an unbounded queue, so upload scans run one at a time
        // in the order they were submitted.
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        ScanProcessor processor = new ScanProcessor(uploadTaskBean, iUploadTaskService,iUploadFileService);
        processor.setRunnable(runnableFlag);
        scanThreadPoolExecutor.execute(processor);
    }

    /**
     * 扫描下载任务文件
     */
    public static void scan(DownloadTaskBean downloadTaskBean, IDownloadManager iDownloadManager) {
        // Download scans use their own single-thread pool, so they do not wait behind upload
        // scans.
        AtomicBoolean runnableFlag = runnableFlag(downloadTaskBean);
        ScanDownloadProcessor processor = new ScanDownloadProcessor(downloadTaskBean,iDownloadManager,runnableFlag);
        downloadScanThreadPoolExecutor.execute(processor);
    }

    /**
     * 调度文件
     */
    public static void dispatch(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
    }


    /**
     * 调度文件
     */
    public static boolean dispatch0(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        // Runs on the caller's thread, not on a pool. Returns false without running anything if
        // the task is stopped, and true once the dispatch processor has finished.
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        if(!runnableFlag.get()){
            return false;
        }
        DispatchProcessor processor =  new DispatchProcessor(uploadTaskBean, iUploadTaskService,iUploadFileService);
        processor.setRunnable(runnableFlag);
        processor.run();
        return true;
    }

    /**
     * 上传文件
     */
    public static void upload(UploadTaskBean uploadTaskBean,UploadFileBean uploadFileBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        // The flag is fetched before the engine is chosen, so the upload obeys stop and resume
        // whichever pool it ends up in.
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        UploadProcessor uploadProcessor = new UploadProcessor(uploadTaskBean,uploadFileBean,iUploadTaskService,iUploadFileService);
        uploadProcessor.setRunnable(runnableFlag);
        //如果当前系统需要使用aspera
        if(GlobalConfig.asperaEnabled.get()){
            // With Aspera enabled, the processor goes to AsperaUploadProcessor instead of the
            // default upload pool.
            AsperaUploadProcessor.execute(uploadProcessor);
        }else{
            execute(uploadProcessor);
        }

    }

    static void execute(UploadProcessor processor) {
        // The engine is set to DEFAULT before submitting, which gives the 4 MiB direct-upload
        // limit. When all ten threads are busy, tasks wait in the unbounded queue.
        processor.setTransmitEngine(TransmitEngine.DEFAULT);
        uploadThreadPoolExecutor.execute(processor);
    }

    /**
     * 调度下载文件
     */
    public static void download(DownloadFileBean downloadFileBean, DownloadTaskBean taskBean, IDownloadFileService iDownloadFileService) {
    }

    /**
     * 开启数据解析器
     */
    public static void startResolve(IResolveTaskManager resolveTaskManager) {
        // The resolve pool has one thread, so repeated calls queue resolve runs one after another.
        ResolveProcessor processor = new ResolveProcessor(resolveTaskManager);
        resolveThreadPoolExecutor.execute(processor);
    }

    public static void stop(String taskId) {
        try{
            log.info("stop task [{}] from runnable Flag container",taskId);
            // runnableFlag creates a flag if none exists. Stopping an unknown id therefore
            // registers a false flag, and later work for that id sees it as stopped until resume.
            AtomicBoolean runnableFlag = runnableFlag(taskId);
            if(runnableFlag==null){
                log.info("stop task [{}] failed, task runnable Flag not found",taskId);
                return;
            }
            // Running processors see the change at their next check of the flag; their threads are
            // not interrupted.
            runnableFlag.set(false);
            log.info("stop task [{}] from runnable Flag container signal success",taskId);
        }catch (Exception e){
            log.error("stop task [{}] from runnable Flag container failed",taskId,e);
        }
    }

    /**
     * 获取当前任务池
     */
    public static List<String> tasks() {
        // Returns a copy of the registry's keys, which includes stopped tasks that have not been
        // removed.
        List<String> taskIds = new ArrayList<>();
        for(Map.Entry<String, AtomicBoolean> entry : runnableFlagContainer.entrySet()){
            taskIds.add(entry.getKey());
        }
        return taskIds;
    }

    public static void remove(String taskId) {
        try{
            log.info("remove task [{}] from runnable Flag container",taskId);
            // Processors that already hold the old flag keep it. A later runnableFlag call for
            // this id creates a new flag set to true.
            runnableFlagContainer.remove(taskId);
            log.info("remove task [{}] from runnable Flag container success",taskId);
        }catch (Exception e){
            log.error("remove task [{}] from runnable Flag container failed",taskId,e);
        }
    }

    /**
     * The order depends on direction because ThreadPoolExecutor rejects a core size above the
     * maximum. When shrinking, core is lowered first (10→4: core 4, then max 4). When growing, max
     * is raised first (10→16: max 16, then core 16). An equal size changes nothing.
     */
    public static void resetBigFileThreadPool(int size) {
        int currentSize = uploadThreadPoolExecutor.getMaximumPoolSize();
        if(currentSize>size){
            uploadThreadPoolExecutor.setCorePoolSize(size);
            uploadThreadPoolExecutor.setMaximumPoolSize(size);
        }else if(currentSize<size){
            uploadThreadPoolExecutor.setMaximumPoolSize(size);
            uploadThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    public static void resetUploadThreadPoolSize(int size) {
        log.info("resetUploadThreadPoolSize size: {}",size);
        // The upload pool is the one resized by resetBigFileThreadPool, so both names change the
        // same executor.
        resetBigFileThreadPool(size);
    }

    /**
     * 重置结果下载线程池大小
     */
    public static synchronized void resetDownloadThreadPoolSize(int size) {
        log.info("resetDownloadThreadPoolSize size: {}",size);
        // The first call creates the pool and starts one ActiveDownloadProcessor per thread.
        // Example: size 3 gives three threads and three workers. The method is synchronized, so
        // two first calls cannot both create a pool.
        if(resultDownloadThreadPoolExecutor==null){
            resultDownloadThreadPoolExecutor =
                    new DefaultThreadPoolExecutor(size, size, 30L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory( "RESULT-DOWNLOAD"));
            for(int i=0;i<size;i++){
                resultDownloadThreadPoolExecutor.execute(new ActiveDownloadProcessor());
            }
        }else{
            int currentSize = resultDownloadThreadPoolExecutor.getMaximumPoolSize();
            // Shrinking needs size above zero, so 0 or a negative size leaves the pool as it is.
            // Example: 8→5 lowers core and max to 5 and offers three quit signals, one for each
            // worker that should exit.
            if(currentSize>size && size>0){
                resultDownloadThreadPoolExecutor.setCorePoolSize(size);
                resultDownloadThreadPoolExecutor.setMaximumPoolSize(size);
                log.info("result Download Thread Pool size down reset {}",size);
                int changeSize = currentSize-size;
                for(int i = 0;i<changeSize;i++){
                    ActiveDownloadProcessor.QUIT_SIGNAL_QUEUE.offer(new Object());
                }
            }else if(currentSize<size){
                resultDownloadThreadPoolExecutor.setMaximumPoolSize(size);
                resultDownloadThreadPoolExecutor.setCorePoolSize(size);
                log.info("result Download Thread Pool size up reset {}",size);
                int changeSize = size-currentSize;
                for(int i = 0;i<changeSize;i++){
                    resultDownloadThreadPoolExecutor.execute(new ActiveDownloadProcessor());
                }
            }
        }
    }

    public static void changeUploadEngine() {
        //如果使用aspera引擎
        if(GlobalConfig.asperaEnabled.get()){
            //则将default换为aspera
            log.info("change to aspera Engine by core count: {}",AsperaUploadProcessor.executor.getCorePoolSize());
            // Only tasks still waiting in the queue move. Uploads that are already running finish
            // on the engine they started with.
            BlockingQueue<Runnable> queue = uploadThreadPoolExecutor.getQueue();
            Runnable task;
            while((task=queue.poll())!=null){
                if(task instanceof UploadProcessor processor) {
                    AsperaUploadProcessor.execute(processor);
                }
            }
        }else{//如果不使用aspera引擎
            //则将aspera换为default
            log.info("change to default Engine by core count: {}",uploadThreadPoolExecutor.getCorePoolSize());
            BlockingQueue<Runnable> queue = AsperaUploadProcessor.executor.getQueue();
            Runnable task;
            while((task=queue.poll())!=null){
                if(task instanceof UploadProcessor processor) {
                    // execute sets the engine back to DEFAULT before resubmitting, so a processor
                    // moved from the Aspera queue uses the 4 MiB limit.
                    execute(processor);
                }
            }
        }
    }

    /**
     * 恢复任务
     */
    public static void resume(String taskId) {
        try{
            log.info("resume task [{}] from runnable Flag container",taskId);
            // Unlike stop, this reads the map directly. Resuming an unknown id creates no flag and
            // only logs.
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            if(runnableFlag==null){
                log.info("resume task [{}] failed, task runnable Flag not found",taskId);
                return;
            }
            runnableFlag.set(true);
            log.info("resume task [{}] from runnable Flag container signal success",taskId);
        }catch (Exception e){
            log.error("resume task [{}] from runnable Flag container failed",taskId,e);
        }
    }

}
