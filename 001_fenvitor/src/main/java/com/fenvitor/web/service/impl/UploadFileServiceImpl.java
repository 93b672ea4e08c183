/*
 * Manages each task's file rows across the upload. createTable builds a task's table, batchSave
 * fills it from the scan, listForUpload and countForUpload feed queued files to the uploader, the
 * update methods move rows between state codes, and archive drops the table. Every statement
 * except the table DDL runs inside onTable, which binds the task id for the dynamic table name
 * only while that statement executes. list and transfer turn rows into display models and merge in
 * live progress for files that are not done.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.conf.LogicTableNameEnum;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.repository.mapper.UploadFileMapper;
import com.fenvitor.web.service.IUploadFileService;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 上传文件状态 服务实现类
 * </p>
 * Every task has its own table upload_file_&lt;taskId&gt;; each method names the task in
 * RequestDataHelper for the length of its statements, so the logical table upload_file maps to it.
 */
@Service
@DS("main")
public class UploadFileServiceImpl extends ServiceImpl<UploadFileMapper, UploadFileBean> implements IUploadFileService {
    private static final Logger log = LoggerFactory.getLogger(UploadFileServiceImpl.class);

    private static final int BATCH_SIZE = 3000;
    private static final String LOGICAL_DELETE = "logicalDelete";

    @Resource
    private UploadFileMapper uploadFileMapper;

    <T> T onTable(String taskId, Supplier<T> action) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        try {
            return action.get();
        } finally {
            RequestDataHelper.remove();
        }
    }

    /**
     * This overload lets void statements reuse the same binding by returning null.
     */
    void onTable(String taskId, Runnable action) {
        onTable(taskId, () -> {
            action.run();
            return null;
        });
    }

    /**
     * For example, task t1 gives upload_file_t1.
     */
    static String tableName(String taskId) {
        return LogicTableNameEnum.UPLOAD_FILE.getName() + "_" + taskId;
    }

    @Override
    public void createTable(String taskId) {
        // No onTable here: the physical table name is passed straight to the mapper.
        String tableName = tableName(taskId);
        String uuid = UUIDGenerator.create();
        uploadFileMapper.createTable(tableName);
        uploadFileMapper.createIndex1(tableName, uuid);
        uploadFileMapper.createIndex2(tableName, uuid);
        log.info("created table {}", tableName);
    }

    /**
     * Inserts in batches of 3000 rows. The scanners store each file's hash as they find it, so
     * updateHash needs no extra step here.
     */
    @Override
    public void batchSave(List<UploadFileBean> uploadFiles, final boolean updateHash) {
        if (CollectionUtils.isEmpty(uploadFiles)) {
            return;
        }
        // The task id comes from the first bean only, so the list must hold files of one task; any
        // others would land in that task's table.
        final String taskId = uploadFiles.get(0).getTaskId();
        onTable(taskId, () -> {
            int inserted = 0;
            // For example, 7000 rows go in as 0-2999, 3000-5999 and 6000-6999; min keeps the last
            // slice inside the list.
            for (int i = 0; i < uploadFiles.size(); i += BATCH_SIZE) {
                inserted += uploadFileMapper.insertBatchSomeColumn(uploadFiles.subList(i, Math.min(i + BATCH_SIZE, uploadFiles.size())));
            }
            log.info("inserted {} rows UploadFileBean for task [{}]", inserted, taskId);
        });
    }

    /**
     * Keyset paging over the queued files (102): the next rows with id above lastId, in id order.
     */
    @Override
    public List<UploadFileBean> listForUpload(final String taskId, Long lastId, int limit) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // A null lastId starts from the first row; pass the largest id of the previous page to get
        // the next. Paging by id rather than by offset keeps pages from skipping rows while
        // earlier rows leave state 102.
        queryWrapper.eq("task_id", taskId).eq("state", UploadFileState.QUEUE);
        if (lastId != null) {
            queryWrapper.gt("id", lastId);
        }
        queryWrapper.orderByAsc("id").last("limit " + limit);
        return onTable(taskId, () -> uploadFileMapper.selectList(queryWrapper));
    }

    @Override
    public long countForUpload(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId).eq("state", UploadFileState.QUEUE);
        return onTable(taskId, () -> uploadFileMapper.selectCount(queryWrapper));
    }

    @Override
    public void instantTransmissionSuccess(final String taskId, List<Integer> fileIndexes) {
        // Delegates to batchUpdateState, so an empty index list runs no statement.
        batchUpdateState(taskId, fileIndexes, UploadFileState.SUCCESS_INSTANT);
    }

    @Override
    public void batchUpdateState(String taskId, List<Integer> fileIndexes, Integer newState) {
        if (CollectionUtils.isEmpty(fileIndexes)) {
            return;
        }
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // The update matches by id only, not by task_id; the bound table already limits it to this
        // task.
        updateWrapper.set("state", newState).in("id", fileIndexes);
        onTable(taskId, () -> uploadFileMapper.update(updateWrapper));
    }

    @Override
    public void deleteByTaskId(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        // Rows are deleted but the table stays; archive is what drops it.
        onTable(taskId, () -> uploadFileMapper.delete(queryWrapper));
    }

    @Override
    public void updateState(UploadFileBean uploadFile) {
        // Only the listed columns are written; the rest of the row is left as it is.
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", uploadFile.getState()).eq("id", uploadFile.getId());
        onTable(uploadFile.getTaskId(), () -> uploadFileMapper.update(updateWrapper));
    }

    @Override
    public void updateStateAndRemark(UploadFileBean uploadFile) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", uploadFile.getState()).set("remark", uploadFile.getRemark())
                .eq("id", uploadFile.getId());
        onTable(uploadFile.getTaskId(), () -> uploadFileMapper.update(updateWrapper));
    }

    @Override
    public void updateStateAndMultipartId(UploadFileBean uploadFile) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", uploadFile.getState()).set("multipart_id", uploadFile.getMultipartId())
                .eq("id", uploadFile.getId());
        onTable(uploadFile.getTaskId(), () -> uploadFileMapper.update(updateWrapper));
    }

    /**
     * The files may belong to several tasks; each goes to its own task's table.
     */
    @Override
    public void batchUpdateStateAndMultipartId(List<UploadFileBean> uploadFiles) {
        // Runs one statement per file, each with its own binding. An exception stops the loop, and
        // the files before it stay updated.
        for (UploadFileBean uploadFile : uploadFiles) {
            updateStateAndMultipartId(uploadFile);
        }
    }

    /**
     * Files uploaded and waiting for their multipart result (103).
     */
    @Override
    public List<UploadFileBean> listForSync(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId).eq("state", UploadFileState.SYNC);
        return onTable(taskId, () -> uploadFileMapper.selectList(queryWrapper));
    }

    @Override
    public List<FileStateClassify> listForStateClassify(final String taskId) {
        // The mapper query gets the task id as a parameter as well as through the binding.
        return onTable(taskId, () -> uploadFileMapper.listForStateClassify(taskId));
    }

    /**
     * Files left handed out (100, 101) or failed (3xx) go back to the queue (102). True when any
     * row moved, or when queued files are already waiting.
     */
    @Override
    public boolean resumeWorkspace(String taskId) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.QUEUE).eq("task_id", taskId)
                .in("state", UploadFileState.UPLOADING, UploadFileState.JOIN_QUEUE, UploadFileState.FAILURE_UNKNOWN,
                        UploadFileState.FAILURE_NOT_FOUND, UploadFileState.FAILURE_CALC_HASH, UploadFileState.FAILURE_REMOTE_SYNC);
        boolean resume = onTable(taskId, () -> uploadFileMapper.update(updateWrapper) > 0);
        // The queue is counted only when nothing moved, so the second query runs in that case
        // alone.
        if (!resume) {
            long count = countForUpload(taskId);
            resume = count > 0;
            log.info("resume upload file count [{}] [{}] result:[{}]", count, taskId, resume);
        }
        return resume;
    }

    /**
     * Files handed to the upload pool of a stopped task (100, 101) go back to the queue (102). A
     * task already archived has no table left and nothing to reset.
     */
    @Override
    public void uploadReset(String taskId) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.QUEUE).eq("task_id", taskId)
                .in("state", UploadFileState.UPLOADING, UploadFileState.JOIN_QUEUE);
        try {
            onTable(taskId, () -> uploadFileMapper.update(updateWrapper));
        } catch (RuntimeException e) {
            // Any other failure is rethrown; only the missing-table case is logged and ignored.
            if (!tableGone(e)) {
                throw e;
            }
            log.warn("upload reset of task [{}]: its file table is gone", taskId);
        }
    }

    /**
     * An archived task's table is dropped with its files.
     */
    static boolean tableGone(RuntimeException e) {
        // A null message counts as some other failure.
        return e.getMessage() != null && e.getMessage().contains("no such table");
    }

    /**
     * The task's files in id order, only those in the given states when any are given.
     */
    @Override
    public UploadFileListResponse list(UploadFileListRequest request, final List<String> transmissionErrorTypeList) {
        String taskId = request.getTaskId();
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        // A null or empty state list applies no state filter and lists every file.
        if (CollectionUtils.isNotEmpty(transmissionErrorTypeList)) {
            queryWrapper.in("state", transmissionErrorTypeList);
        }
        queryWrapper.orderByAsc("id");
        List<UploadFileBean> files;
        try {
            files = onTable(taskId, () -> uploadFileMapper.selectList(queryWrapper));
        } catch (RuntimeException e) {
            if (!tableGone(e)) {
                throw e;
            }
            // an archived task lists no files: its file table is dropped on archive
            files = Collections.emptyList();
        }
        UploadFileListResponse response = new UploadFileListResponse();
        response.setList(files.stream().map(this::transfer).collect(Collectors.toList()));
        return response;
    }

    /**
     * Display codes: 300 queued, 301 uploading, 302 paused, 303 failed, 304 deleted, 305 done.
     */
    UploadFileModel transfer(UploadFileBean file) {
        UploadFileModel model = new UploadFileModel();
        model.setId(String.valueOf(file.getId()));
        model.setTaskId(file.getTaskId());
        model.setFilePath(file.getPath());
        model.setSize(file.getSize());
        model.setError(0);
        model.setErrorText("");
        // 300 is the starting display code and stays for queued files (102), for 101 files not
        // marked running, and for any state no branch below matches.
        int state = 300;
        // Unboxing needs a non-null state; a row with a null state throws here.
        int fileState = file.getState();
        // a net-disk file being uploaded stays at 101 in its row; its running mark is kept in memory
        if (fileState == UploadFileState.UPLOADING || fileState == UploadFileState.SYNC
                || (fileState == UploadFileState.JOIN_QUEUE && UploadFileStateUtils.isRunning(file))) {
            state = 301;
        } else if (fileState == UploadFileState.PAUSED) {
            state = 302;
        } else if (fileState >= UploadFileState.FAILURE_UNKNOWN) {
            state = 303;
            model.setError(-1);
            model.setErrorText(file.getRemark());
        } else if (fileState >= UploadFileState.SUCCESS) {
            state = LOGICAL_DELETE.equals(file.getRemark()) ? 304 : 305;
        }
        model.setState(state);
        model.setStateText(MessageSourceUtils.getMessage(UploadFileState.CODE_PREFIX + state));
        UploadFileModel.Progress progress = new UploadFileModel.Progress();
        // Done files skip the progress listener and show the size over itself, with speed "-".
        if (state == 305) {
            String displaySize = FileSizeUtils.byteCountToDisplaySize(file.getSize());
            progress.setProgress(100);
            progress.setProgressText(displaySize + "/" + displaySize);
            progress.setSpeed("-");
        } else {
            // Every other file, deleted ones (304) included, takes live progress from
            // UploadProgressListenerHolder.
            ProgressModel progressModel = UploadProgressListenerHolder.progress(file);
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
        }
        model.setProgress(progress);
        return model;
    }

    /**
     * Failed files (3xx) among the ids go back to the queue (102) with their remark cleared.
     */
    @Override
    public UploadFileRetryResponse retry(UploadFileRetryRequest request) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // Ids outside the 3xx range are left alone, so retrying a running or done file changes
        // nothing.
        updateWrapper.set("state", UploadFileState.QUEUE).set("remark", "")
                .in("id", request.getIds()).ge("state", UploadFileState.FAILURE_UNKNOWN);
        int rows = onTable(request.getTaskId(), () -> uploadFileMapper.update(updateWrapper));
        log.info("retry upload files {} of task [{}]: {} rows", request.getIds(), request.getTaskId(), rows);
        return new UploadFileRetryResponse();
    }

    /**
     * The task's file table is dropped with the task.
     */
    @Override
    public void archive(String taskId) {
        // Not wrapped in onTable, because the physical name is given directly. Later statements on
        // this task hit the missing table, and uploadReset and list tolerate that through
        // tableGone.
        uploadFileMapper.dropTable(tableName(taskId));
        log.info("dropped table {}", tableName(taskId));
    }

    /**
     * Failed files (3xx) among the ids are given up: marked done with the logicalDelete remark, so
     * they no longer hold the task back.
     */
    @Override
    public UploadFileAbortResponse abort(UploadFileAbortRequest request, UploadTaskBean task) {
        // Without a task there is no id to bind the table to, so nothing is updated.
        if (task == null) {
            log.warn("abort upload files: no task [{}]", request.getTaskId());
            return new UploadFileAbortResponse();
        }
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.SUCCESS).set("remark", LOGICAL_DELETE)
                .in("id", request.getIds()).ge("state", UploadFileState.FAILURE_UNKNOWN);
        // The table is bound by the task bean's id rather than the request's task id.
        int rows = onTable(task.getId(), () -> uploadFileMapper.update(updateWrapper));
        log.info("abort upload files {} of task [{}]: {} rows", request.getIds(), task.getId(), rows);
        return new UploadFileAbortResponse();
    }

    @Override
    public void updateHash(UploadFileBean file) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // Hash, size and times are written in one statement, so a row never pairs a new hash with
        // an old size.
        updateWrapper.set("hash", file.getHash()).set("hash_type", file.getHashType())
                .set("size", file.getSize()).set("modify_time", file.getModifyTime())
                .set("access_time", file.getAccessTime())
                .eq("id", file.getId());
        onTable(file.getTaskId(), () -> uploadFileMapper.update(updateWrapper));
    }

    /**
     * Only queued or uploading files (100, 101, 102) can be paused (104).
     */
    @Override
    public void pause(String taskId, Integer fileIndex) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // The state filter turns pausing a paused, failed or finished file into a no-op rather
        // than an error.
        updateWrapper.set("state", UploadFileState.PAUSED).eq("id", fileIndex)
                .in("state", UploadFileState.UPLOADING, UploadFileState.JOIN_QUEUE, UploadFileState.QUEUE);
        onTable(taskId, () -> uploadFileMapper.update(updateWrapper));
    }

    /**
     * Paused (104) or failed (300) files move to 101, ready to be handed to the upload pool; false
     * when no row matched.
     */
    @Override
    public boolean resume(String taskId, Integer fileIndex) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.JOIN_QUEUE).eq("id", fileIndex)
                .in("state", UploadFileState.PAUSED, UploadFileState.FAILURE_UNKNOWN);
        return onTable(taskId, () -> uploadFileMapper.update(updateWrapper) > 0);
    }

    /**
     * The row stays, marked done (200) with the logicalDelete remark.
     */
    @Override
    public void logicalDelete(String taskId, Integer fileIndex) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // There is no state filter: a file in any state becomes 200 with the remark, which
        // transfer shows as 304.
        updateWrapper.set("state", UploadFileState.SUCCESS).set("remark", LOGICAL_DELETE).eq("id", fileIndex);
        onTable(taskId, () -> uploadFileMapper.update(updateWrapper));
    }

    @Override
    public UploadFileBean findById(String taskId, Integer fileIndex) {
        // Returns null when no row has that id.
        return onTable(taskId, () -> uploadFileMapper.selectById(fileIndex));
    }
}
