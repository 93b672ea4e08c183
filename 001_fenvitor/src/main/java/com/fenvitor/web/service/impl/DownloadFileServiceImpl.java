/*
 * Stores the per-file download rows of a task and moves them between numeric states, with every
 * statement run against the "download-file" data source that the class-level DS annotation
 * selects. Rows are inserted in chunks, read back in id-ordered pages of state 100, and changed by
 * conditional updates. Most state updates name in their WHERE clause the states a row must be in,
 * so a row in any other state is left as it is. Reads and deletes for a task filter on task_id.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.mapper.DownloadFileMapper;
import com.fenvitor.web.service.IDownloadFileService;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
@DS("download-file")
public class DownloadFileServiceImpl extends ServiceImpl<DownloadFileMapper, DownloadFileBean> implements IDownloadFileService {

    private static final Logger log = LoggerFactory.getLogger(DownloadFileServiceImpl.class);

    @Resource
    private DownloadFileMapper downloadFileMapper;

    @Override
    public void deleteByTaskId(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        downloadFileMapper.delete(queryWrapper);
    }

    @Override
    public void batchSave(List<DownloadFileBean> downloadFileBeans) {
        // The task id is taken from the first element and used only for logging. An empty list
        // inserts nothing.
        final String taskId = downloadFileBeans.isEmpty() ? null : downloadFileBeans.get(0).getTaskId();
        int totalSize = downloadFileBeans.size();
        // Rows go to the database in chunks of at most 3000; for example 7000 beans give the
        // sublists [0,3000), [3000,6000) and [6000,7000).
        final int BATCH_SIZE = 3000;
        log.info("Start inserting {} rows DownloadFileBean for task [{}]", totalSize, taskId);

        int insertedCount = 0;

        // 循环拆分批次插入
        for (int i = 0; i < totalSize; i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, totalSize);
            // subList is a view backed by the caller's list, so that list must not be structurally
            // changed while the loop runs.
            List<DownloadFileBean> subList = downloadFileBeans.subList(i, end);

            int rows = downloadFileMapper.insertBatchSomeColumn(subList);
            // The affected-row counts are summed here only for the final log line; the sum is not
            // checked against totalSize.
            insertedCount += rows;

            log.info("Inserted batch from {} to {}, affected rows: {}", i, end, rows);
        }

        log.info("Finished inserting {} rows DownloadFileBean for task [{}], total affected rows: {}",
                totalSize, taskId, insertedCount);
    }

    @Override
    public void updateState(DownloadFileBean downloadFileBean) {
        // Failures are logged and swallowed, so the caller gets no sign of whether the row was
        // updated.
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState()).eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    @Override
    public void updateStateAndRemark(DownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // Same as updateState, except that the bean's remark is written along with its state
            // in the same statement.
            updateWrapper.set("state", downloadFileBean.getState())
                    .set("remark", downloadFileBean.getRemark()).eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    @Override
    public List<DownloadFileBean> listForDownload(String taskId, Long minID, int limit) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // Paging is keyed on id: pass the largest id of the previous page as minID to get the next
        // page, or null to start from the lowest id. For example, with limit 500 and a last id of
        // 1200, the next call returns up to 500 state-100 rows with id above 1200.
        queryWrapper.eq("task_id", taskId).eq("state", 100);
        if (minID != null) {
            queryWrapper.gt("id", minID);
        }
        // last appends raw SQL text, so limit is concatenated into the statement. Ordering by id
        // keeps minID paging from skipping or repeating rows.
        queryWrapper.orderByAsc("id").last("limit " + limit);
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        return downloadFileMapper.listForStateClassify(taskId);
    }

    @Override
    public boolean resumeWorkspace(String taskId, boolean desktop) {
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        // Matching rows go back to state 100. State 102 is reset only when desktop is true;
        // otherwise those rows keep it.
        updateWrapper.set("state", 100).eq("task_id", taskId);
        if (desktop) {
            updateWrapper.in("state", 101, 102, 103, 300);
        } else {
            updateWrapper.in("state", 101, 103, 300);
        }
        // MyBatis-Plus update returns false when no row changed. The task still counts as resumed
        // if it already has a state-100 row, so an immediate second call also returns true.
        boolean resume = update(updateWrapper);
        if (!resume) {
            QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("task_id", taskId).eq("state", 100);
            long count = count(queryWrapper);
            resume = count > 0;
            log.info("resume download file count [{}] [{}] result:[{}]", count, taskId, resume);
        }
        return resume;
    }

    @Override
    public List<DownloadFileBean> downloadFiles(String taskId, boolean success) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        // With success true, rows in state 200 are returned; with false, rows in every other
        // state. Either way at most 30 rows are returned, lowest ids first.
        if (success) {
            queryWrapper.eq("state", 200);
        } else {
            queryWrapper.ne("state", 200);
        }
        queryWrapper.orderByAsc("id").last("limit 30");
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public void pause(Long id) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // Only a row in state 100, 101 or 103 moves to 102; a row in any other state is left
            // unchanged and no error is raised.
            updateWrapper.set("state", 102).eq("id", id)
                    .in("state", 100, 101, 103);
            update(updateWrapper);
        } catch (Exception e) {
            log.error("pause Download File [{}] error", id, e);
        }
    }

    @Override
    public boolean resume(Long id) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // Moves a row from 102 or 300 to 101. It returns false when the row is in another
            // state or the update throws.
            updateWrapper.set("state", 101).eq("id", id)
                    .in("state", 102, 300);
            return update(updateWrapper);
        } catch (Exception e) {
            log.error("resume Download File [{}] error", id, e);
            return false;
        }
    }

    @Override
    public void logicalDelete(Long id) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // The row is kept, with state 200 and remark "logicalDelete". It is then returned by
            // downloadFiles(taskId, true), and by findNotDownloadedByTaskId while downloaded is 0.
            updateWrapper.set("state", 200).set("remark", "logicalDelete").eq("id", id);
            update(updateWrapper);
        } catch (Exception e) {
            log.error("logicalDelete Download File [{}] error", id, e);
        }
    }

    @Override
    public DownloadFileBean findById(Long id) {
        return downloadFileMapper.selectById(id);
    }

    @Override
    public List<DownloadFileBean> findNotDownloadedByTaskId(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // Only id and remote_id are selected, so the other fields of the returned beans stay
        // unset.
        queryWrapper.select("id", "remote_id");
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", 200);
        queryWrapper.eq("downloaded", 0);
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public void batchUpdateDownloaded(String taskId, List<Long> ids) {
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        // The task_id condition limits the change to rows of taskId, even when ids lists rows of
        // other tasks.
        updateWrapper.set("downloaded", 1).in("id", ids).eq("task_id", taskId);
        update(updateWrapper);
    }

    @Override
    public void archive(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        // Runs the same delete as deleteByTaskId, removing every row of the task.
        downloadFileMapper.delete(queryWrapper);
    }

    @Override
    public DownloadFileBean findDownloadByTaskId(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // With no ordering, which state-100 row comes back is not fixed; limit 1 keeps getOne from
        // seeing more than one row.
        queryWrapper.eq("task_id", taskId).eq("state", 100)
                .last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public void refreshUrl(DownloadFileBean downloadFileBean) {
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        // Replaces the url and resets create_time to the current epoch milliseconds. Unlike the
        // state updates, an exception here reaches the caller.
        updateWrapper.set("url", downloadFileBean.getUrl())
                .set("create_time", System.currentTimeMillis())
                .eq("id", downloadFileBean.getId());
        downloadFileMapper.update(updateWrapper);
    }
}
