/*
 * Dispatches the files of one upload task: it prepares the farm client, marks the task started and
 * reports progress, then pulls queued files in batches from IUploadFileService. For each batch it
 * fills in missing or stale hashes and drops files whose hashing left them in a state other than
 * QUEUE. It then tries instant transmission for the rest, batch-marks the others JOIN_QUEUE and
 * hands each one to ProcessorHolder.upload. The interrupt flag inherited from UploadTaskProcessor
 * is checked before each batch, before each file and after instant transmission, so a stop signal
 * ends dispatch between files.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.ClientHolder;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行上传任务的调度。
 */
public class DispatchProcessor extends UploadTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(DispatchProcessor.class);

    public DispatchProcessor(final UploadTaskBean uploadTaskBean,
            final IUploadTaskService iUploadTaskService,
            final IUploadFileService iUploadFileService) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService);
    }

    /**
     * Errors from any step are only logged, so a failure leaves the task as the last completed
     * call left it. The simple path uses only calcSimpleHash and takes up to 1000 files per query.
     * The other path first runs a single one-file pass with calcHash, then loops in batches of 30.
     */
    @Override
    public void run() {
        try {
            log.info("task [{}] start dispatcher", uploadTaskBean.getId());
            ClientHolder.create(uploadTaskBean.getFarm());
            iUploadTaskService.startUpload(uploadTaskBean.getId());
            StaticObjects.xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), 301, 0, uploadTaskBean.getTotalCount());
            if (isSimpleAlgorithm()) {
                process(null, 1000, false);
            } else {
                process(null, 1, true);
                process(null, 30, true);
            }
            log.info("task [{}] end dispatcher", uploadTaskBean.getId());
        } catch (Exception e) {
            log.error("task [{}] dispatcher error", uploadTaskBean.getId(), e);
        }
    }

    /**
     * 一直执行，直到没有数据，或者有一个停止信号。
     */
    void process(final Long sizeLimit, int limit, boolean calcHash) {
        // Repeats query, hash, transmit and enqueue rounds for the same task, and sizeLimit goes
        // straight to listForUpload. An empty result ends the loop. With limit 1 exactly one round
        // runs, because the loop condition excludes limit 1.
        if (isInterrupt()) {
            log.info("task [{}] dispatcher Interrupt 0", uploadTaskBean.getId());
            return;
        }
        String taskId = uploadTaskBean.getId();
        List<UploadFileBean> uploadFileBeanList;
        do {
            // Another query runs only when the batch, counted after failed files were filtered
            // out, is full: with limit 30, 30 rows left continue the loop and 12 end it.
            uploadFileBeanList = iUploadFileService.listForUpload(uploadTaskBean.getId(), sizeLimit, limit);
            if (CollectionUtils.isEmpty(uploadFileBeanList)) {
                log.warn("task [{}] dispatcher error, upload list is empty", uploadTaskBean.getId());
                break;
            }
            log.info("task [{}] dispatcher, upload list size {}", uploadTaskBean.getId(), uploadFileBeanList.size());
            List<Integer> failureList = new ArrayList<>();
            // 计算缺少或需要重新计算的哈希值
            for (UploadFileBean uploadFileBean : uploadFileBeanList) {
                if (isInterrupt()) {
                    log.info("task [{}] dispatcher Interrupt 1", uploadTaskBean.getId());
                    return;
                }
                // hash是32位则就是完整的
                if (uploadFileBean.getHash().length() != 32 || Objects.equals(uploadFileBean.getRemark(),
                        UploadFileRemark.RESET_UPLOAD_BY_MODIFIED) ||
                        (calcHash && "1".equals(uploadFileBean.getHashType()))) {
                    // Reaching here means the hash is not 32 characters, the remark marks a reset
                    // because the file was modified, or this is a calcHash pass and hashType is
                    // "1".
                    if (calcHash) {
                        calcSimpleHash(uploadFileBean);
                        calcHash(uploadFileBean);
                    } else {
                        calcSimpleHash(uploadFileBean);
                    }
                    // A state still QUEUE after hashing counts as success and only the hash is
                    // saved. Any other state is saved with its remark, and the file is left out of
                    // the rest of this round.
                    if (Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                        iUploadFileService.updateHash(uploadFileBean);
                    } else {
                        iUploadFileService.updateStateAndRemark(uploadFileBean);
                        failureList.add(uploadFileBean.getId());
                    }
                }
            }
            // 把失败的过滤掉
            if (CollectionUtils.isNotEmpty(failureList)) {
                uploadFileBeanList = uploadFileBeanList.stream().filter(bean -> !failureList.contains(bean.getId()))
                                                       .collect(Collectors.toList());
            }
            // Returns the ids accepted without upload; these skip JOIN_QUEUE and the upload below.
            List<Integer> ids = UploadFileUtils.instantTransmission(uploadTaskBean.getId(), uploadTaskBean.getFarm(),
                    uploadFileBeanList);
            // 秒传上传成功后更新状态
            if (CollectionUtils.isNotEmpty(ids)) {
                iUploadFileService.instantTransmissionSuccess(taskId, ids);
            }
            // Stopping here leaves instant-transmitted files recorded but the others not yet
            // queued.
            if (isInterrupt()) {
                log.info("task [{}] dispatcher Interrupt 2", uploadTaskBean.getId());
                break;
            }
            List<Integer> uploadIds =
                    uploadFileBeanList.stream().filter(bean -> !ids.contains(bean.getId())).map(UploadFileBean::getId)
                                      .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(uploadIds)) {
                iUploadFileService.batchUpdateState(taskId, uploadIds, UploadFileState.JOIN_QUEUE);
                for (UploadFileBean uploadFileBean : uploadFileBeanList) {
                    if (ids.contains(uploadFileBean.getId())) {
                        continue;
                    }
                    uploadFileBean.setState(UploadFileState.JOIN_QUEUE);
                    ProcessorHolder.upload(uploadTaskBean, uploadFileBean, iUploadTaskService, iUploadFileService);
                }
            }
        } while (uploadFileBeanList.size() == limit && limit != 1);
    }

}
