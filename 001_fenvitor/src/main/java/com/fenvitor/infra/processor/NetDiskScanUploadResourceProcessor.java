/*
 * Scans a task's local folder, saves the files it finds to the database in batches, and starts
 * upload dispatch while the scan is still running. run first deletes the task's earlier
 * upload-file rows and tells the manager the scan has started. It then takes directories from the
 * walk model's list, front first, until the list is empty. Along the way it saves full batches,
 * reports progress, and triggers one dispatch through NetDiskProcessorHolder when nothing else is
 * dispatching. When the scan ends it saves the rest, marks the scan a success, builds the upload
 * plan and dispatches again; any exception marks the scan failed.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.LogicTableNameEnum;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.infra.utils.LocalFileScaner;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IUploadFileService;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * 扫描资源文件
 */
@Slf4j
public class NetDiskScanUploadResourceProcessor implements Runnable{

    /**
     * The manager records the scan's start, progress, success and failure, and builds the upload
     * plan from the finished walk model.
     */
    private final INetDiskManager iNetDiskManager;

    private final NetDiskTaskBean taskBean;

    private final IUploadFileService iUploadFileService;

    /**
     * This run flag comes from the caller. Once it reads false, the scan stops at its next check.
     */
    private final AtomicBoolean runnable;

    /**
     * Returns true once the shared run flag has been cleared.
     */
    private boolean isInterrupt(){
        return !runnable.get();
    }

    @Override
    public void run() {
        // The flag is checked before any database work, so a task that is already stopped keeps
        // its earlier scan results.
        if(isInterrupt()){
            return;
        }
        String taskId = taskBean.getId();

        try {
            // The upload-file table and task id are stored as request data before any service
            // call, so the delete, saves and state updates below on this thread see them.
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE,taskId);
            log.info("task [{}] start scan asset files", taskId);
            //开始扫描删除历史结果
            iUploadFileService.deleteByTaskId(taskId);
            //开始扫描记录开始时间，用于判断此上传任务下文件上传是否全部结束
            Long startTime = System.currentTimeMillis();
            //开始扫面,扫面策略，更新任务状态为扫描
            iNetDiskManager.scan(taskId,startTime);
            //内存存放批量保存的对象和需要遍历的文件夹
            UploadFileWalkModel walkModel = new UploadFileWalkModel();
            walkModel.setTaskId(taskId);
            //是否为去重模式
            walkModel.setDuplicate(false);
            // Limits this run to one dispatch during the scan. The dispatch after the loop happens
            // either way.
            boolean dispatched = false;
            // Seeds the model's directory list with the task's local path; the loop below takes
            // its work from that list.
            LocalFileScaner.add(walkModel,taskBean.getLocalPath());
            LinkedList<Path> dirList = walkModel.getDirList();
            Path dir;
            // The loop ends only when the model's directory list is empty.
            while ((dir=dirList.pollFirst())!=null){
                //walk方法遍历完一个目录后就调度（边扫边传）
                LocalFileScaner.walk(walkModel,dir);
                // Stop is checked after each directory. Returning here skips the final batchSave,
                // scanSuccess and dispatch, so beans collected since the last full batch are not
                // written.
                if(isInterrupt()){
                    return;
                }
                // The beans are saved before reset, so the collected rows reach the database
                // before the model is cleared for the next batch.
                if(walkModel.isFillFull()){//当前结果大于批量保存条数
                    //批量保存到数据库
                    iUploadFileService.batchSave(walkModel.getUploadFileBeans(),false);
                    walkModel.reset();
                }
                // After each directory that meets the model's dispatch condition, progress is
                // reported.
                if(walkModel.dispatch()){//当前结果大于计划条数
                    iNetDiskManager.scanProgress(taskId,walkModel);
                    if(!dispatched){
                        // If the holder is already dispatching, nothing happens here and
                        // dispatched stays false, so a later directory can try again.
                        if(!NetDiskProcessorHolder.isDispatching()){
                            dispatched=true;
                            NetDiskProcessorHolder.dispatch(taskBean,iNetDiskManager,iUploadFileService);
                        }
                    }
                }
            }
            //批量保存到数据库,保存最后的结果
            iUploadFileService.batchSave(walkModel.getUploadFileBeans(),false);
            //扫描文件结束，更新任务状态从扫描结束
            iNetDiskManager.scanSuccess(taskId,startTime,walkModel);

            log.info("task [{}] scan asset files success, total count: {}, total size: {}",
                    taskId,walkModel.getTotalCount(),walkModel.getTotalSize());
            // The plan is built only after scanSuccess. It uses the task's farm id and the totals
            // held in the walk model.
            iNetDiskManager.uploadPlan(walkModel,taskBean.getFarmId(),1);
            // This final dispatch runs even if a dispatch already happened during the scan, so
            // uploading can carry on once the whole plan exists.
            NetDiskProcessorHolder.dispatch(taskBean,iNetDiskManager,iUploadFileService);
        } catch (Exception e) {
            // An exception from any step, including a batch save, lands here. The scan is marked
            // failed with the exception's message, and the final dispatch does not run.
            log.error("task [{}] scan asset files error", taskId,e);
            //指定任务的扫描状态为失败
            iNetDiskManager.scanFailure(taskId,e.getMessage());
        }
    }

    public NetDiskScanUploadResourceProcessor(INetDiskManager iNetDiskManager, NetDiskTaskBean taskBean, IUploadFileService iUploadFileService, AtomicBoolean runnable) {
        this.iNetDiskManager = iNetDiskManager;
        this.taskBean = taskBean;
        this.iUploadFileService = iUploadFileService;
        this.runnable = runnable;
    }

}
