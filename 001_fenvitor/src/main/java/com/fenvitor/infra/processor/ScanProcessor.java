/*
 * Scans the local files listed for one upload task and records them for upload. run clears earlier
 * file records, marks the task as scanning, then reads the task target as a text file of paths,
 * one per line, and feeds each path to LocalFileScaner, which fills the walk model. If the walk
 * model reports success, the records are saved and the task is dispatched for upload; otherwise
 * the records are still saved and a failure is reported. An empty list archives the task instead,
 * and any exception becomes a scan failure.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.LocalFileScaner;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanProcessor extends UploadTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(ScanProcessor.class);

    public ScanProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService);
    }

    @Override
    public void run() {
        try {
            log.info("task [{}] start scan asset files", uploadTaskBean.getId());
            iUploadFileService.deleteByTaskId(uploadTaskBean.getId());
            Long startTime = System.currentTimeMillis();
            iUploadTaskService.scan(uploadTaskBean.getId(), startTime);
            UploadFileWalkModel walkModel = new UploadFileWalkModel();
            walkModel.setTaskId(uploadTaskBean.getId());
            walkModel.setTaskName(uploadTaskBean.getName());
            // The target, with every > character stripped, names the list file; it is deleted only
            // on the success and failure paths below, not when the list is empty or an exception
            // is thrown.
            Path tmpFile = Paths.get(uploadTaskBean.getTarget().replace(">", ""));
            List<String> files = Files.readAllLines(tmpFile);
            // An empty list file archives both the task and its file records instead of marking a
            // failure.
            if (CollectionUtils.isEmpty(files)) {
                log.info("task [{}] scan asset files failure, no file from {}", uploadTaskBean.getId(), uploadTaskBean.getTarget());
                iUploadTaskService.archive(uploadTaskBean.getId());
                iUploadFileService.archive(uploadTaskBean.getId());
                return;
            }
            for (String filePath : files) {
                LocalFileScaner.add(walkModel, filePath);
            }
            if (walkModel.isSuccess()) {
                // Records are saved before scanSuccess and dispatch, and the upload plan call,
                // with the farm and the constant 2, runs last, after the list file is deleted.
                iUploadFileService.batchSave(walkModel.getUploadFileBeans(), true);
                iUploadTaskService.scanSuccess(uploadTaskBean.getId(), startTime, walkModel);
                log.info("task [{}] scan asset files success, total count: {}, total size: {}", uploadTaskBean.getId(), walkModel.getTotalCount(), walkModel.getTotalSize());
                ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
                Files.delete(tmpFile);
                iUploadTaskService.uploadPlan(walkModel, uploadTaskBean.getFarm(), 2);
            } else {
                // On failure the progress update passes 0 and the task's stored total count, and
                // the file records are still saved with the walk model.
                StaticObjects.xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), 303, 0, uploadTaskBean.getTotalCount());
                iUploadFileService.batchSave(walkModel.getUploadFileBeans(), true);
                iUploadTaskService.scanFailure(uploadTaskBean.getId(), "any file failure !", walkModel);
                log.info("task [{}] scan asset files failure, total count: {}, total size: {}", uploadTaskBean.getId(), walkModel.getTotalCount(), walkModel.getTotalSize());
                Files.delete(tmpFile);
            }
        } catch (Exception e) {
            log.error("task [{}] scan asset files error", uploadTaskBean.getId(), e);
            // This path uses the scanFailure overload without a walk model, since the scan may not
            // have produced one.
            iUploadTaskService.scanFailure(uploadTaskBean.getId(), e.getMessage());
        }
    }

}
