/*
 * Builds the queue of files to download for one download task by listing the task's result files
 * from the transporter service and saving them as download-file records. run drives the sequence:
 * for tasks with auto 0 it clears old records and asks the hippo API whether the mission may be
 * downloaded, then marks the task as scanning, collects files through scanResultFiles and reports
 * success or failure to the download manager. scanResultFiles either makes one request by sub-job
 * id or pages through the whole group with resultFiles, and transfer turns each remote entry into
 * a queued record. The shared runnable flag is read once, before any work starts.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDownloadable;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ScanDownloadProcessor.class);

    private final DownloadTaskBean taskBean;

    private final IDownloadManager iDownloadManager;

    private final IDownloadFileService iDownloadFileService;

    /**
     * Stop flag shared with the caller; false means the scan should not start.
     */
    private final AtomicBoolean runnable;

    private final TransporterApi transporterApi;

    /**
     * Takes the file service from the manager and reads the transporter API from the StaticObjects
     * global at construction time.
     */
    public ScanDownloadProcessor(DownloadTaskBean taskBean, IDownloadManager iDownloadManager, AtomicBoolean runnable) {
        this.taskBean = taskBean;
        this.iDownloadManager = iDownloadManager;
        this.iDownloadFileService = iDownloadManager.downloadFileService();
        this.runnable = runnable;
        this.transporterApi = StaticObjects.transporterApi;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {
        // The flag is checked only here, so clearing it after this point does not stop a scan
        // already under way.
        if (isInterrupt()) {
            return;
        }
        String taskId = taskBean.getId();
        try {
            log.info("task [{}] start scan Download files", taskId);
            // Tasks with auto 0 start from a clean slate: records from an earlier scan of the same
            // task are removed before new ones are saved.
            if (taskBean.getAuto() == 0) {
                iDownloadFileService.deleteByTaskId(taskId);
            }
            MissionDownloadable missionDownloadable;
            if (Objects.equals(taskBean.getAuto(), 0)) { // 自动下没有 missionDownloadable
                missionDownloadable = StaticObjects.hippoApi.missionDownloadable(taskId, taskBean.getJobId());
                log.info("task [{}] missionDownloadable {}", taskId, missionDownloadable);
                // A null reply passes through and later means no per-job filtering; only a
                // non-zero code stops the scan, and it does so before the task is marked as
                // scanning.
                if (missionDownloadable != null && missionDownloadable.getCode() != 0) {
                    log.info("task [{}] missionDownloadable {} insufficient balance or exception", taskId, missionDownloadable);
                    iDownloadManager.scanFailure(taskId, "insufficient balance or exception");
                    return;
                }
            } else {
                missionDownloadable = null;
            }
            // The same start time goes to scan here and to scanSuccess later, so both record one
            // scan start.
            Long startTime = System.currentTimeMillis();
            iDownloadManager.scan(taskId, startTime); //修改任务状态
            DownloadFileWalkModel walkModel = new DownloadFileWalkModel();
            boolean resultEmpty = scanResultFiles(walkModel, missionDownloadable); // 扫描结果文件
            // A scan that saved no record at all counts as a failure, and the task itself is then
            // removed through the manager's delete request holding just this id.
            if (resultEmpty) {
                log.info("task [{}] scan download files, but result files is empty", taskId);
                iDownloadManager.scanFailure(taskId, "结果文件不存在");
                DeleteDownloadResultTaskRequest request = new DeleteDownloadResultTaskRequest();
                request.setIds(List.of(taskId));
                iDownloadManager.delete(request);
                return;
            }
            iDownloadManager.scanSuccess(taskId, startTime, walkModel);
            log.info("task [{}] scan download files success, total count: {}, total size: {}", taskId, walkModel.getTotalCount(), walkModel.getTotalSize());
            // Triggered only after the records are saved and the task is marked successful, so the
            // new queued files are already in place.
            ActiveDownloadProcessor.triggerAll();

        } catch (Exception e) {
            // Any exception, including one from the hippo or transporter calls, ends as a scan
            // failure carrying the exception message, which may be null.
            log.error("task [{}] scan download files error", taskId, e);
            iDownloadManager.scanFailure(taskId, e.getMessage());
        }
    }

    /**
     * Returns true when no record was saved; the transporter endpoint and JWT token are looked up
     * for the task's farm.
     */
    boolean scanResultFiles(DownloadFileWalkModel walkModel, MissionDownloadable missionDownloadable) {
        Integer farmId = taskBean.getFarm();
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        boolean resultEmpty = true;
        walkModel.setTaskId(taskBean.getId());
        // With a sub-job id the files come from one type-1 request for that job within the group,
        // with no paging and no downloadable filter; without it the whole group is paged.
        if (taskBean.getSubJobId() != null) {
            ListResultFilesByJobIdRequest request = new ListResultFilesByJobIdRequest();
            request.setGroupId(taskBean.getJobId());
            request.setJobId(taskBean.getSubJobId());
            request.setType(1);
            List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, request);
            for (ResultFileModelBean resultFile : resultFiles) {
                // Entries whose name contains xbucket are never queued.
                if (StringUtils.contains(resultFile.getName(), "xbucket")) {
                    continue;
                }
                DownloadFileBean downloadFileBean = transfer(resultFile);
                walkModel.add(downloadFileBean);
            }
            // All entries of the sub-job are saved in one batch; an empty list leaves resultEmpty
            // true.
            List<DownloadFileBean> list = walkModel.getList();
            if (CollectionUtils.isNotEmpty(list)) {
                iDownloadFileService.batchSave(list);
                resultEmpty = false;
            }
        } else {
            ListResultFilesByGroupIdRequest request = new ListResultFilesByGroupIdRequest();
            request.setGroupId(taskBean.getJobId());
            resultEmpty = resultFiles(endpoint, jwtToken, request, missionDownloadable, walkModel, resultEmpty);
        }
        return resultEmpty;
    }

    /**
     * Pages through the group's result files by id cursor, saving each page before fetching the
     * next; returns false once any page saved a record, otherwise the resultEmpty passed in.
     */
    boolean resultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request, MissionDownloadable missionDownloadable, DownloadFileWalkModel walkModel, boolean resultEmpty) {
        final int count = 3000;
        long id = 0;
        while (true) {
            request.setId(id);
            request.setCount(count);
            List<ResultFileModelBean> list = transporterApi.findResultFilesByGroupId(endpoint, JWTToken, request);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            List<ResultFileModelBean> selectList;
            // Without a reply or its id map every listed file is kept; otherwise only files whose
            // job id the reply marks downloadable.
            if (missionDownloadable == null || missionDownloadable.getIdsMap() == null) {
                selectList = list;
            } else {
                selectList = list.stream()
                        .filter(item -> missionDownloadable.downloadable(item.getJobId()))
                        .collect(Collectors.toList());
            }
            for (ResultFileModelBean resultFile : selectList) {
                if (StringUtils.contains(resultFile.getName(), "xbucket")) {
                    continue;
                }
                DownloadFileBean downloadFileBean = transfer(resultFile);
                walkModel.add(downloadFileBean);
            }
            List<DownloadFileBean> beanlist = walkModel.getList();
            // Reset after each save so the next batch holds only the next page's records.
            if (CollectionUtils.isNotEmpty(beanlist)) {
                iDownloadFileService.batchSave(beanlist);
                resultEmpty = false;
                walkModel.reset();
            }
            // A short page marks the end: with 7000 files the pages hold 3000, 3000 and 1000, and
            // the third stops the loop; with exactly 6000 a third call returns nothing and the
            // check at the top stops it.
            if (list.size() != count) {
                break;
            }
            // The cursor comes from the unfiltered page, so pages whose entries were all filtered
            // out or skipped still advance.
            id = list.get(list.size() - 1).getId();
        }
        return resultEmpty;
    }

    /**
     * Maps one remote entry to a new record for this task in QUEUE state; a missing download flag
     * becomes 0.
     */
    DownloadFileBean transfer(ResultFileModelBean resultFile) {
        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(resultFile.getId());
        downloadFileBean.setPath(resultFile.getPath());
        downloadFileBean.setName(resultFile.getName());
        downloadFileBean.setSize(resultFile.getSize());
        downloadFileBean.setType(resultFile.getResultType());
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(resultFile.getStorage());
        downloadFileBean.setDownloaded(Objects.requireNonNullElse(resultFile.getIsDownload(), 0));
        downloadFileBean.setUrl(resultFile.getPreSignedUrl());
        downloadFileBean.setJobGroupId(resultFile.getGroupId());
        downloadFileBean.setJobId(resultFile.getJobId());
        downloadFileBean.setCreateTime(DateTimeUtils.timestamp(resultFile.getCreateTime()));
        return downloadFileBean;
    }

    /**
     * Takes every collaborator from the caller instead of getting the file service from the
     * manager or reading the global transporter API.
     */
    public ScanDownloadProcessor(final DownloadTaskBean taskBean, final IDownloadManager iDownloadManager,
            final IDownloadFileService iDownloadFileService, final AtomicBoolean runnable,
            final TransporterApi transporterApi) {
        this.taskBean = taskBean;
        this.iDownloadManager = iDownloadManager;
        this.iDownloadFileService = iDownloadFileService;
        this.runnable = runnable;
        this.transporterApi = transporterApi;
    }

}
