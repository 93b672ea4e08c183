/*
 * Uploads one scanned file for a task and writes the outcome through the upload-file service. run
 * checks the shared stop flag, then checks that the file's size and modification time still match
 * what the scan recorded. A changed or unreadable file is put back in the queue, its checkpoint
 * file is deleted, and the next dispatch starts. A paused file is skipped. Otherwise the file is
 * marked running and sent with putObject if it is at or below a size limit that depends on the
 * engine, or with uploadFile if it is larger. The result state then decides between queuing for
 * batch sync, requeuing with a new dispatch, pausing, or failure. The running mark is removed in
 * finally.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.LogicTableNameEnum;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IUploadFileService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * 上传文件
 */
@Slf4j
public class NetDiskUploadProcessor implements Runnable {

    /**
     * The file row being uploaded. Its state and remark are changed on this object and then
     * written back through the service.
     */
    private final UploadFileBean uploadFileBean;

    private final INetDiskManager iNetDiskManager;

    private final NetDiskTaskBean taskBean;

    private final IUploadFileService iUploadFileService;

    private final AtomicBoolean runnable;

    /**
     * Set through setTransmitEngine after construction. While it is null, run uses the 4 MiB limit
     * and passes null on to the upload utilities.
     */
    private TransmitEngine transmitEngine;

    private boolean isInterrupt(){
        return !runnable.get();
    }

    /**
     * Returns the size stored when the file was scanned, not the file's current size on disk.
     */
    public long size(){
        return uploadFileBean.getSize();
    }

    @Override
    public void run() {
        // Declared outside the try so the catch block can log it. It stays null if the failure
        // happens before Paths.get.
        Path target=null;
        String taskId = taskBean.getId();
        try{
            // The stop check is inside the try, so an early return still reaches the finally that
            // removes the running mark.
            if(isInterrupt()){
                return;
            }
            log.info("task [{}] file [{}] start upload",taskId,uploadFileBean.getPath());
            //存放缓存稍后给mybatis使用
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE,taskId);

            target = Paths.get(uploadFileBean.getPath());
            // checkModified also returns false when the attributes cannot be read, so a missing or
            // unreadable file is requeued instead of failed. For example, a file that grew from
            // 1000 to 1200 bytes since the scan fails the size match and goes back to QUEUE.
            if(!checkModified(target)){
                log.warn("task [{}] file [{}] modified, reset upload", taskId, target);
                uploadFileBean.setState(UploadFileState.QUEUE);
                //修改备注为文件修改
                uploadFileBean.setRemark(UploadFileRemark.RESET_UPLOAD_BY_MODIFIED);
                //这个状态不需要更新并发数，此处不需要加锁
                iUploadFileService.updateStateAndRemark(uploadFileBean);
                //删除断记点文件
                Path checkpointFilePath = PathUtils.checkpointFile(uploadFileBean);
                // The delete result is ignored, so a missing checkpoint file does not stop the
                // requeue.
                checkpointFilePath.toFile().delete();
                //函数调度
                NetDiskProcessorHolder.dispatch(taskBean, iNetDiskManager, iUploadFileService);
                return;
            }
            // A paused file returns without any state change being written. The finally still
            // removes its running mark.
            if(stateCheck()){
                log.info("task [{}] file [{}] stateCheck Interrupt", taskId, uploadFileBean.getPath());
                return;
            }
            //更新文件正在上传
            uploadFileBean.setState(UploadFileState.UPLOADING);
            //不需要将状态钟存到数据库
            UploadFileStateUtils.addRunning(uploadFileBean);

            //默认4M，aspera引擎50M
            long limit=4*1024*1024;
            // Example: a 30 MiB file is below the 50 MiB Aspera limit and goes up in one
            // putObject, but with the default engine it is above 4 MiB and goes through
            // uploadFile.
            if(transmitEngine==TransmitEngine.ASPERA){
                limit=50*1024*1024;
            }
            long size = uploadFileBean.getSize();
            UploadFileResult result;
            // A size exactly equal to the limit still takes the direct putObject path.
            if(size<=limit){//不超过阈值直接上传
                log.info("task [{}] start upload small file [{}] by {}", taskId, target, uploadFileBean);
                result = UploadFileUtils.putObject(taskBean, taskBean.getFarmId(), uploadFileBean, transmitEngine);
            }else {
                log.info("task [{}] start upload big file [{}] by {}", taskId, target, uploadFileBean);
                result = UploadFileUtils.uploadFile(taskBean, taskBean.getFarmId(), uploadFileBean, runnable, transmitEngine);
                // A null result from uploadFile ends the run without writing any state for this
                // file.
                if (result == null) {
                    return;
                }
                // If the flag was cleared while the upload was running, the result is dropped and
                // no state is written.
                if(!runnable.get()){//任务停止或者删除
                    return;
                }
            }

            log.info("task [{}] end upload file [{}] by {} result:{}", taskId, target, uploadFileBean,result);
            // For states 10 and 11 the shared bean is not updated here. Instead a small bean is
            // appended to the batch sync queue, holding only the id, the task id, the SYNC state
            // and the result id as the multipart id.
            if(Objects.equals(result.getState(), (byte) 10)
                    || Objects.equals(result.getState(), (byte) 11)){
                //加入队列交给同步线程批量处理
                UploadFileBean bean = new UploadFileBean();
                bean.setId(uploadFileBean.getId());
                bean.setTaskId(taskId);
                bean.setState(UploadFileState.SYNC);
                bean.setMultipartId(result.getId());
                UploadFileBatchSyncProcessor.QUEUE.addLast(bean);
            }else if(Objects.equals(result.getState(), (byte) -2)
                    || Objects.equals(result.getState(), UploadFileResult.STATE_RETRY)
                    || Objects.equals(result.getState(), UploadFileResult.STATE_STOPPED)
            ){
                //各种错误全部归为102状态
                uploadFileBean.setState(UploadFileState.QUEUE);
                //这个状态不需要更新并发数，此处不需要加锁
                iUploadFileService.updateState(uploadFileBean);
                //上传失败则进入下一个上传文件任务
                NetDiskProcessorHolder.dispatch(taskBean, iNetDiskManager, iUploadFileService);
            }
            else if (Objects.equals(result.getState(), UploadFileResult.STATE_PAUSED)){
                // Only the paused state is stored. No dispatch follows, so the slot is not handed
                // to another file from here.
                uploadFileBean.setState(UploadFileState.PAUSED);
                //这个状态不需要更新并发数，此处不需要加锁
                iUploadFileService.updateState(uploadFileBean);
            }else{//其余所有状态全部直接更新为300上传失败
                // Every other result state is stored as a failure with the result's error message
                // as the remark. No dispatch follows.
                uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(result.getErrorMessage());
                iUploadFileService.updateStateAndRemark(uploadFileBean);
            }
        } catch (Throwable e) {
            // Throwable is caught so that errors as well as exceptions mark the file failed. This
            // is logged at info level.
            log.info("task [{}] upload file [{}] {} error", taskId, target, uploadFileBean,e);
            uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
            // The remark uses the first non-null message found in the cause chain.
            uploadFileBean.setRemark(message(e));
            iUploadFileService.updateStateAndRemark(uploadFileBean);
        }finally{
            //从缓存中删除
            UploadFileStateUtils.removeRunning(uploadFileBean);
        }
    }

    /**
     * Follows getCause until it finds a non-null message; returns "unknown" if the chain ends
     * without one. Example: a RuntimeException with no message that wraps an IOException("disk
     * full") gives "disk full".
     */
    String message(Throwable e){
        if(e==null){
            return "unknown";
        }
        if(e.getMessage()==null){
            return message(e.getCause());
        }
        return e.getMessage();
    }

    /**
     * 以文件的大小及最后修改时间作为指纹
     */
    boolean checkModified(Path target){
        // The attributes are read once, so the size and the modification time come from the same
        // read.
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException e) {
            log.warn("check Modified before upload [{}] error", target, e);
            return false;
        }

        long size = attrs.size();
        FileTime lastModifiedTime = attrs.lastModifiedTime();
        // Both the size and the modification time in milliseconds must equal the values stored at
        // scan time. If either one differs, the method returns false and the file counts as
        // modified.
        return Objects.equals(size, uploadFileBean.getSize()) && Objects.equals(lastModifiedTime.toMillis(),uploadFileBean.getModifyTime());
    }

    /**
     * 状态检查
     */
    public boolean stateCheck(){
        // Only the paused mark kept by UploadFileStateUtils is checked; the database is not read
        // again.
        return UploadFileStateUtils.isPaused(uploadFileBean);
    }


    public NetDiskUploadProcessor(UploadFileBean uploadFileBean, INetDiskManager iNetDiskManager, NetDiskTaskBean taskBean, IUploadFileService iUploadFileService, AtomicBoolean runnable) {
        this.uploadFileBean = uploadFileBean;
        this.iNetDiskManager = iNetDiskManager;
        this.taskBean = taskBean;
        this.iUploadFileService = iUploadFileService;
        this.runnable = runnable;
    }

    /**
     * Must be called before run for the engine to affect the size limit and the upload calls.
     */
    public void setTransmitEngine(TransmitEngine transmitEngine) {
        this.transmitEngine = transmitEngine;
    }
}
