/*
 * Builds the list of files that a download task must fetch, then hands each one to the download
 * pools. run clears the task's old rows, marks the scan started and walks the remote tree through
 * DownloadFileWalkModel's directory list, using the result-file or resource-file API according to
 * the task's file classify. Rows are saved in batches whenever the model is full and once more at
 * the end. After reporting success, it pages through the saved rows and submits each one to
 * NetDiskProcessorHolder.download. The shared run flag is checked before starting, after each
 * directory and before each page, so a stopped task ends early.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.Constants.FileClassify;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.transport.model.FileType;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.support.Dir;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetDiskScanDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NetDiskScanDownloadProcessor.class);

    private final INetDiskManager iNetDiskManager;

    private final NetDiskTaskBean taskBean;

    private final IDownloadFileService iDownloadFileService;

    /**
     * The task's flag from NetDiskProcessorHolder, shared by reference so that stop and resume set
     * from outside are seen here.
     */
    private final AtomicBoolean runnable;

    private final TransporterApi transporterApi;

    private boolean isInterrupt() {
        return !this.runnable.get();
    }

    /**
     * Runs the scan, the save, the success report and the dispatch in sequence on the calling
     * thread; any exception along the way turns into a scan failure instead of propagating.
     */
    @Override
    public void run() {
        // A task stopped while this job waited in the queue is dropped here without touching its
        // rows or its status.
        if (isInterrupt()) {
            return;
        }

        String taskId = taskBean.getId();
        try {
            log.info("task [{}] start scan Download files", taskId);
            // Earlier rows for the task are deleted first, so a rescan does not leave duplicates
            // beside the new list.
            iDownloadFileService.deleteByTaskId(taskId);

            // The same start time goes to scan and scanSuccess, so the manager can pair the two
            // calls.
            Long startTime = System.currentTimeMillis();
            iNetDiskManager.scan(taskId, startTime);

            DownloadFileWalkModel walkModel = new DownloadFileWalkModel();
            // Only the result classify takes the result API; any other value, null included, scans
            // resource files.
            if (Objects.equals(FileClassify.RESULT_FILE, taskBean.getFileClassify())) {
                this.scanResultFiles(walkModel);
            } else {
                this.scanResourceFiles(walkModel);
            }

            // Saves whatever the walk left after its last full batch, which covers the single-file
            // case and the tail of a directory walk.
            List<DownloadFileBean> list = walkModel.getList();
            if (CollectionUtils.isNotEmpty(list)) {
                iDownloadFileService.batchSave(list);
            }

            this.iNetDiskManager.scanSuccess(taskId, startTime, walkModel);
            log.info("task [{}] scan download files success, total count: {}, total size: {}", taskId,
                            walkModel.getTotalCount(), walkModel.getTotalSize());
            // Dispatch runs only after scanSuccess, so every file is already saved and the task is
            // marked scanned before any download starts.
            this.dispatch();
        } catch (Exception e) {
            log.error("task [{}] scan download files error", taskId, e);
            // The message can be null for exceptions built without one; it is passed on as it is.
            this.iNetDiskManager.scanFailure(taskId, e.getMessage());
        }
    }

    /**
     * Pages through the task's saved rows 1000 at a time and submits each row, using the id of the
     * last row in a page as the cursor for the next request.
     */
    public void dispatch() {
        String taskId = taskBean.getId();
        // Null asks for the first page; after that, the last id of each page becomes the cursor.
        Long minID = null;
        while (!isInterrupt()) {
            List<DownloadFileBean> list = iDownloadFileService.listForDownload(taskId, minID, 1000);
            // An empty page ends the loop; this also happens on a normal finish, so the warning
            // appears at the end of every full dispatch.
            if (CollectionUtils.isEmpty(list)) {
                log.warn("task [{}] dispatcher error, Download list is empty", taskId);
                break;
            }
            int size = list.size();
            log.info("task [{}] dispatcher, Download list size {}", taskId, size);
            for (DownloadFileBean downloadFileBean : list) {
                NetDiskProcessorHolder.download(downloadFileBean, taskBean);
            }
            minID = list.get(size - 1).getId();
        }
    }

    /**
     * Collects resource files either for the single file or by walking directories from the task's
     * remote id, saving rows in batches as the model fills.
     */
    void scanResourceFiles(DownloadFileWalkModel walkModel) {
        walkModel.setTaskId(taskBean.getId());
        // 判断当前task是file or dir
        if (Objects.equals(1, taskBean.getFileType())) {
            Long fileId = taskBean.getRemoteId();
            DownloadFileBean downloadFileBean = this.walkResourceFile(fileId);
            walkModel.add(downloadFileBean);
        } else {
            // The root directory starts with an empty relative path, so paths of its children are
            // just their names.
            walkModel.addDir(taskBean.getRemoteId(), "");
            LinkedList<Dir> dirIDList = walkModel.getDirList();
            Dir dir;
            // Directories are taken from the front of the list, and each walk may append newly
            // found subdirectories to it, so the loop ends once no directory is left.
            while ((dir = dirIDList.pollFirst()) != null) {
                walkResourceFiles(walkModel, dir);
                // A stop returns without saving the current batch here; run still saves what the
                // model holds and reports success.
                if (isInterrupt()) {
                    return;
                }
                // Saving and then resetting keeps the in-memory list bounded on large trees
                // instead of holding every row until the end.
                if (walkModel.isFillFull()) {
                    iDownloadFileService.batchSave(walkModel.getList());
                    walkModel.reset();
                }
            }
        }
    }

    /**
     * Same walk as for resource files, but it uses the result-file API and stores the attributes
     * that API returns.
     */
    void scanResultFiles(DownloadFileWalkModel walkModel) {
        walkModel.setTaskId(taskBean.getId());
        // 判断当前task是file or dir
        if (Objects.equals(1, taskBean.getFileType())) {
            Long fileId = taskBean.getRemoteId();
            DownloadFileBean downloadFileBean = this.walkResultFile(fileId);
            walkModel.add(downloadFileBean);
        } else {
            walkModel.addDir(taskBean.getRemoteId(), "");
            LinkedList<Dir> dirList = walkModel.getDirList();
            Dir dir;
            while ((dir = dirList.pollFirst()) != null) {
                walkResultFiles(walkModel, dir);
                if (isInterrupt()) {
                    return;
                }
                if (walkModel.isFillFull()) {
                    iDownloadFileService.batchSave(walkModel.getList());
                    walkModel.reset();
                }
            }
        }
    }

    /**
     * Looks up one result file's attributes from the transporter of the task's farm and copies
     * them into a queued row.
     */
    DownloadFileBean walkResultFile(Long ID) {
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        ResultFileAttributeRequest request = new ResultFileAttributeRequest();
        request.setId(ID);
        request.setType("1");
        ResultFileAttributeBean fileAttribute = this.transporterApi.resultFileDetail(endpoint, JWTToken, request);

        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(ID);
        downloadFileBean.setPath(fileAttribute.getPath());
        downloadFileBean.setName(fileAttribute.getName());
        downloadFileBean.setSize(fileAttribute.getSize());
        downloadFileBean.setType(fileAttribute.getResultType());
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(fileAttribute.getStorage());
        // The download value is copied as returned here, null included, unlike the directory walk,
        // which replaces null with 0.
        downloadFileBean.setDownloaded(fileAttribute.getIsDownload());
        downloadFileBean.setUrl(fileAttribute.getPreSignedUrl());
        downloadFileBean.setJobGroupId(fileAttribute.getGroupId());
        downloadFileBean.setJobId(fileAttribute.getJobId());

        return downloadFileBean;
    }

    /**
     * Lists one result directory in a single request capped at 100000 entries, adding subfolders
     * to the walk list and files as queued rows.
     */
    void walkResultFiles(DownloadFileWalkModel walkModel, Dir dir) {
        TransporterSelector.TransporterInfo transporterInfo = this.iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        ListResultFilesRequest request = new ListResultFilesRequest();
        request.setId(dir.getId());
        request.setCount(100000);
        request.setPreSignedUrl(1);
        request.setType(1);
        List<ResultFileModelBean> resultFileModelBeans = this.transporterApi.subResultFiles(endpoint, JWTToken,
                        request);
        for (ResultFileModelBean resultFileModelBean : resultFileModelBeans) {
            // Type "2" (FileType.FOLDER) marks a directory. It is not saved as a row; it is only added to the list
            // to be walked.
            if (FileType.FOLDER.equals(resultFileModelBean.getType())) {
                // Result subdirectories get an empty path, because the rows take their path from
                // the API and not from the walk.
                walkModel.addDir(resultFileModelBean.getId(), "");
            } else {
                DownloadFileBean downloadFileBean = new DownloadFileBean();
                downloadFileBean.setTaskId(taskBean.getId());
                downloadFileBean.setRemoteId(resultFileModelBean.getId());
                downloadFileBean.setPath(resultFileModelBean.getPath());
                downloadFileBean.setName(resultFileModelBean.getName());
                downloadFileBean.setSize(resultFileModelBean.getSize());
                downloadFileBean.setType(resultFileModelBean.getResultType());
                downloadFileBean.setState(DownloadFileState.QUEUE);
                downloadFileBean.setStorage(resultFileModelBean.getStorage());
                // A missing download value is stored as 0, so saved rows never carry null in that
                // field.
                if (resultFileModelBean.getIsDownload() == null) {
                    resultFileModelBean.setIsDownload(0);
                }
                downloadFileBean.setDownloaded(resultFileModelBean.getIsDownload());
                downloadFileBean.setUrl(resultFileModelBean.getPreSignedUrl());
                downloadFileBean.setJobGroupId(resultFileModelBean.getGroupId());
                downloadFileBean.setJobId(resultFileModelBean.getJobId());
                walkModel.add(downloadFileBean);
            }
        }
    }

    /**
     * Stats a single resource file and builds its row; the task's local path is used as the row's
     * path without adding the file name.
     */
    DownloadFileBean walkResourceFile(Long ID) {
        TransporterSelector.TransporterInfo transporterInfo = this.iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        StatResourceFileRequest request = new StatResourceFileRequest();
        request.setId(ID);
        request.setType(FileType.FILE);
        StatResourceFileResponse stat = this.transporterApi.stat(endpoint, JWTToken, request);

        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(ID);
        Path path = Paths.get(taskBean.getLocalPath());
        downloadFileBean.setPath(path.toString());
        downloadFileBean.setName(stat.getName());
        downloadFileBean.setSize(stat.getSize());
        downloadFileBean.setType(10);
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(2);
        downloadFileBean.setDownloaded(1);
        // The stat key becomes the row's url, the value the download later works from.
        String key = stat.getKey();
        downloadFileBean.setUrl(key);

        return downloadFileBean;
    }

    /**
     * Lists one resource directory, queues its subfolders with their accumulated relative paths
     * and turns its files into rows whose local path and remote key are both built from that
     * relative path.
     */
    void walkResourceFiles(DownloadFileWalkModel walkModel, Dir dir) {
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        SubFilesRequest request = new SubFilesRequest();
        // The directory id is narrowed from Long to int, so an id outside the int range does not
        // reach the request as it was.
        request.setId(dir.getId().intValue());
        List<FileMode> files = this.transporterApi.subFiles(endpoint, JWTToken, request);
        for (FileMode fileMode : files) {
            // Relative paths accumulate down the tree: under root "" a folder "a" gets "a", and a
            // file "x" inside it gets "a/x", using the platform separator.
            String relativePath = Paths.get(dir.getPath(), fileMode.getName()).toString();
            // Entries whose path would leave the local folder are skipped, folders included, so
            // nothing beneath them is walked either.
            if (!isInsideLocalPath(relativePath)) {
                log.warn("task [{}] skip file [{}], path is outside local path", taskBean.getId(), relativePath);
                continue;
            }
            if (FileType.FOLDER.equals(fileMode.getType())) {
                walkModel.addDir(fileMode.getId(), relativePath);
            } else {
                // The local target is the task's local path joined with the relative path, for
                // example base plus "a/x".
                String path = Paths.get(taskBean.getLocalPath(), relativePath).toString();

                // Joining uses the platform separator, so backslashes are changed to slashes; with
                // remote path "r" and relative "a\x" on Windows the key becomes "r/a/x".
                String key = Paths.get(taskBean.getRemotePath(), relativePath).toString();
                key = key.replace("\\", "/");

                DownloadFileBean downloadFileBean = new DownloadFileBean();
                downloadFileBean.setTaskId(taskBean.getId());
                downloadFileBean.setRemoteId(fileMode.getId());
                downloadFileBean.setPath(path);
                downloadFileBean.setName(fileMode.getName());
                downloadFileBean.setSize(fileMode.getSize());
                downloadFileBean.setType(10);
                downloadFileBean.setState(DownloadFileState.QUEUE);
                downloadFileBean.setStorage(2);
                downloadFileBean.setDownloaded(1);
                downloadFileBean.setUrl(key);
                walkModel.add(downloadFileBean);
            }
        }
    }

    /**
     * Resolves both the base and the joined path to absolute, normalized form before comparing, so
     * "." and ".." segments are removed first.
     */
    private boolean isInsideLocalPath(String relativePath) {
        Path base = Paths.get(taskBean.getLocalPath()).toAbsolutePath().normalize();
        Path target = Paths.get(taskBean.getLocalPath(), relativePath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements: with base "/data", "../etc/x" becomes
        // "/etc/x" and is rejected, and "/data2" does not count as inside "/data".
        return target.startsWith(base);
    }

    /**
     * Holds the run flag by reference and keeps no other state between runs.
     */
    public NetDiskScanDownloadProcessor(final INetDiskManager iNetDiskManager, final NetDiskTaskBean taskBean,
                    final IDownloadFileService iDownloadFileService, final AtomicBoolean runnable,
                    final TransporterApi transporterApi) {
        this.iNetDiskManager = iNetDiskManager;
        this.taskBean = taskBean;
        this.iDownloadFileService = iDownloadFileService;
        this.runnable = runnable;
        this.transporterApi = transporterApi;
    }
}
