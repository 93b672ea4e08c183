/*
 * Uploads one file of an upload task as a Runnable. run checks the cancel flag, brings the stored
 * hash in line with the configured algorithm, tries instant transmission, confirms size and
 * modification time still match the record, then sends the file whole or in parts through
 * UploadFileUtils. Outcomes go three ways: the listed completed states put a SYNC record on
 * UploadFileBatchSyncProcessor.QUEUE; retry-type states put the file back to QUEUE and call
 * ProcessorHolder.dispatch; anything else, including any throwable, is saved as FAILURE_UNKNOWN
 * with a remark. run reads both the inherited runnable flag and transmitEngine, so they are set
 * through their setters beforehand.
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
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadProcessor extends UploadTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(UploadProcessor.class);

    /**
     * The one file this processor handles; run and the hash steps change its state, remark, size,
     * times and hash in place before saving them through the service.
     */
    private UploadFileBean uploadFileBean;

    //文件传输组件,上传时是否使用 aspera 组件
    private TransmitEngine transmitEngine;

    public UploadProcessor(UploadTaskBean uploadTaskBean, UploadFileBean uploadFileBean, IUploadTaskService iUploadTaskService,
                           IUploadFileService iUploadFileService) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService);
        this.uploadFileBean = uploadFileBean;
    }

    /**
     * Returns the recorded size, which calcSimpleHash may have refreshed from disk.
     */
    public long size() {
        return uploadFileBean.getSize();
    }

    @Override
    public void run() {
        Path target = null;
        String taskId = uploadTaskBean.getId();
        try {
            if (isInterrupt()) {
                return;
            }
            log.info("task [{}] file [{}] start upload", taskId, uploadFileBean.getPath());

            // Sets request data for the UPLOAD_FILE logical table, keyed by this task id, before
            // any of the service calls below.
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);

            //MD5 计算,如果 hash 失败标识文件遗失或被修改,不上传
            boolean calcHashResult = calcHashIfNeed();
            // A false result means hashing failed and that failure state was already saved, so
            // nothing more is written here.
            if (!calcHashResult) {
                return;
            }
            // True when instantTransmission got a non-empty id list back and recorded the success,
            // so no bytes are sent.
            if (instantTransmission()) {
                return;
            }
            target = Paths.get(uploadFileBean.getPath());
            // An unreadable file, or one whose size or modify time differs from the record, is
            // reset to QUEUE rather than uploaded.
            if (!checkModified(target)) {
                log.warn("task [{}] file [{}] modified, reset upload", taskId, target);
                uploadFileBean.setState(UploadFileState.QUEUE);
                uploadFileBean.setRemark(UploadFileRemark.RESET_UPLOAD_BY_MODIFIED);
                iUploadFileService.updateStateAndRemark(uploadFileBean);

                Path checkpointFilePath = PathUtils.checkpointFile(this.uploadFileBean);
                // The checkpoint of any earlier partial upload is deleted, so the next try does
                // not resume from parts of the old content.
                checkpointFilePath.toFile().delete();

                // The state is already saved as QUEUE before the task is handed back to
                // ProcessorHolder.dispatch.
                ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
                return;
            }
            // UPLOADING is set only in memory here and registered as running; it is not written
            // through the service at this point.
            uploadFileBean.setState(UploadFileState.UPLOADING);
            UploadFileStateUtils.addRunning(uploadFileBean);

            //不超过该大小的文件按小文件整体上传: 默认 4 MiB, aspera 为 50 MiB
            long limit = 4194304L;
            if (transmitEngine == TransmitEngine.ASPERA) {
                limit = 52428800L;
            }

            UploadFileResult result;
            long size = uploadFileBean.getSize();
            // With the default engine a file of exactly 4194304 bytes goes through putObject in
            // one call, while 4194305 bytes takes the multipart path; under ASPERA the cut moves
            // to 52428800 bytes.
            if (size <= limit) {
                log.info("task [{}] start upload small file [{}] by {}", uploadTaskBean.getId(), target, uploadFileBean);

                result = UploadFileUtils.putObject(null,
                        uploadTaskBean.getFarm(), uploadFileBean, transmitEngine);
            } else {
                log.info("task [{}] start upload big file [{}] by {}", uploadTaskBean.getId(), target, uploadFileBean);

                // The multipart path gets the shared runnable flag; a null result with the flag
                // cleared means the upload was cancelled, so run returns without changing state.
                result = UploadFileUtils.uploadFile(null,
                        uploadTaskBean.getFarm(), uploadFileBean, runnable, transmitEngine);
                if (result == null && !runnable.get()) {
                    return;
                }
            }
            log.info("task [{}] end upload file [{}] by {} result:{}", uploadTaskBean.getId(), target, uploadFileBean, result);

            //上传已完成的结果状态,交给批量同步队列处理
            if (Objects.equals(result.getState(), (byte) 10)
                    || Objects.equals(result.getState(), (byte) 11)
                    || Objects.equals(result.getState(), (byte) 20)
                    || Objects.equals(result.getState(), (byte) 21)
                    || Objects.equals(result.getState(), (byte) 30)
                    || Objects.equals(result.getState(), (byte) 31)
                    || Objects.equals(result.getState(), (byte) 40)
                    || Objects.equals(result.getState(), (byte) 41)
                    || Objects.equals(result.getState(), (byte) 35)
                    || Objects.equals(result.getState(), (byte) 36)
            ) {
                // A new bean carries only the id, task id, SYNC state and the multipart id from
                // the result onto the batch sync queue.
                UploadFileBean bean = new UploadFileBean();
                bean.setId(uploadFileBean.getId());
                bean.setTaskId(taskId);
                bean.setState(UploadFileState.SYNC);
                bean.setMultipartId(result.getId());
                UploadFileBatchSyncProcessor.QUEUE.addLast(bean);

                // After a completed upload the checkpoint file is no longer needed, so it is
                // removed without failing on errors.
                if (result.getCheckpointFile() != null) {
                    FileUtils.deleteQuietly(new File(result.getCheckpointFile()));
                }
            } else if (Objects.equals(result.getState(), (byte) -2)
                    || Objects.equals(result.getState(), UploadFileResult.STATE_RETRY)
                    || Objects.equals(result.getState(), UploadFileResult.STATE_STOPPED)
            ) {
                // Only the state is saved with updateState, so the remark stays as it was before
                // the file is dispatched again.
                uploadFileBean.setState(UploadFileState.QUEUE);
                iUploadFileService.updateState(uploadFileBean);

                //未完成的文件重新调度,状态变更为等待
                ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
            } else {
                // Any other result state is saved as a failure, with the result's error message as
                // the remark.
                uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(result.getErrorMessage());
                iUploadFileService.updateStateAndRemark(uploadFileBean);
            }
        } catch (Throwable e) {
            // Catching Throwable makes sure even an Error marks the file failed instead of leaving
            // it in the UPLOADING state.
            log.info("task [{}] upload file [{}] {} error", uploadTaskBean.getId(), target, uploadFileBean, e);
            uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(message(e));
            iUploadFileService.updateStateAndRemark(uploadFileBean);
        }
    }

    /**
     * Walks the cause chain to the first non-null message: a RuntimeException with no message
     * wrapping an IOException("disk full") gives "disk full"; a chain with no messages ends at a
     * null cause and gives "unknown".
     */
    String message(Throwable e) {
        if (e == null) {
            return "unknown";
        }
        if (e.getMessage() == null) {
            return message(e.getCause());
        }
        return e.getMessage();
    }

    /**
     * 上传前检查文件 size 和 modifyTime
     *
     * @param target 文件路径
     * @return 未修改返回 true; 修改后不重新计算 md5, 直接重置状态重新上传
     */
    boolean checkModified(Path target) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException e) {
            log.warn("check Modified before upload [{}] error", target, e);
            // Failing to read attributes, for example because the file was deleted, counts as
            // modified, so the caller resets the upload.
            return false;
        }
        //只比较文件大小和修改时间
        long size = attrs.size();
        FileTime lastModifiedTime = attrs.lastModifiedTime();
        // Both values must match exactly; a file touched without any content change still counts
        // as modified.
        return Objects.equals(size, uploadFileBean.getSize())
                && Objects.equals(lastModifiedTime.toMillis(), uploadFileBean.getModifyTime());
    }

    /**
     * 按配置的算法重算 hash, 已按该算法计算过的文件不重复计算
     *
     * @return true: hash 计算成功, 可以继续上传逻辑
     */
    boolean calcHashIfNeed() {
        boolean calc = false;

        boolean simpleAlgorithm = isSimpleAlgorithm();
        //hashType "1" 为 simple hash
        if (Objects.equals("1", uploadFileBean.getHashType())) {
            // hashType "1" with MD5 configured: the simple hash is refreshed first, which also
            // updates size and times, then MD5 is computed and hashType becomes "2".
            if (!simpleAlgorithm) {
                log.info("task [{}] start MD5 hash [{}]", uploadTaskBean.getId(), uploadFileBean);
                calcSimpleHash(uploadFileBean);
                calcHash(uploadFileBean);
                calc = true;
            }
        } else {
            // Any other hashType under the simple algorithm is recomputed as a simple hash; "1"
            // under simple and non-"1" under MD5 need no work and return true.
            if (simpleAlgorithm) {
                log.info("task [{}] start simple hash [{}]", uploadTaskBean.getId(), uploadFileBean);
                calcSimpleHash(uploadFileBean);
                calc = true;
            }
        }

        if (calc) {
            // Hash failures set FAILURE_CALC_HASH, so any state other than JOIN_QUEUE after
            // hashing is treated as a failure and saved with its remark.
            if (!Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE)) {
                iUploadFileService.updateStateAndRemark(uploadFileBean);
                //hash 计算失败,保存状态后不再上传
                return false;
            }
            // On success only the hash fields are saved through updateHash.
            iUploadFileService.updateHash(uploadFileBean);
        }
        return true;
    }

    boolean instantTransmission() {
        //秒传
        String taskId = uploadTaskBean.getId();
        Integer farm = uploadTaskBean.getFarm();
        // Passes a one-element list; a non-empty id list back marks those ids as successful
        // through the service.
        List<Integer> ids = UploadFileUtils.instantTransmission(taskId, farm, Arrays.asList(uploadFileBean));
        if (CollectionUtils.isNotEmpty(ids)) {
            iUploadFileService.instantTransmissionSuccess(taskId, ids);
            return true;
        }
        return false;
    }

    /**
     * run uses this to pick the small-file limit and passes it to both upload calls; left null,
     * the 4 MiB limit applies.
     */
    public void setTransmitEngine(final TransmitEngine transmitEngine) {
        this.transmitEngine = transmitEngine;
    }
}
