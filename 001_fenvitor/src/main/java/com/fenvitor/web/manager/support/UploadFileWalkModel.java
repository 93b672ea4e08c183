/*
 * Gathers upload file records into batches during a walk, optionally skipping repeated hashes, and
 * stamps each record with the task id and access time. Only queued records add to totalSize. Each
 * record is also counted into a size bucket for reporting. A state at or above FAILURE_UNKNOWN
 * marks the whole walk failed. Callers fill, check isFillFull, drain getUploadFileBeans and reset,
 * while totals, buckets and the failure flag persist.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.web.repository.entity.UploadFileBean;
import lombok.Data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Data
public class UploadFileWalkModel {
    private final int batchSize = 10_000;
    private final List<UploadFileBean> uploadFileBeans = new ArrayList<>();

    private String taskId;
    private String taskName;
    private long totalSize;
    private int totalCount;
    private final LinkedList<Path> dirList = new LinkedList<>();
    private final Set<String> hashSet = new HashSet<>();

    private boolean failure = false;

    /**
     * Bucket upper bounds in bytes, inclusive, matched by index to the labels in ranges;
     * Long.MAX_VALUE makes the last bucket catch every larger size.
     */
    private long[] sizeRanges = new long[]{
            4L * 1024 * 1024,
            500L * 1024 * 1024,
            1024L * 1024 * 1024,
            6L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024,
            50L * 1024 * 1024 * 1024,
            Long.MAX_VALUE
    };

    public String[] ranges = new String[]{
            "[0-4]MB",
            "(4-500]MB",
            "(500-1024]MB",
            "(1-6)GB",
            "(6-10)GB",
            "(10-50)GB",
            "(50-~)GB",
    };

    public Map<String, Integer> rangeCountMap = new HashMap<>();

    // 调度间隔
    private long dispatchInterval = 30_000L;
    // 最后一次调度时间(毫秒)
    private long lastDispatchTime = System.currentTimeMillis();
    // 重复检测
    private boolean duplicate = true;

    /**
     * The comparison is strict: with lastDispatchTime 0, a call at 30_000 returns false and one at
     * 30_001 returns true and moves the mark.
     */
    public boolean dispatch() {
        long now = System.currentTimeMillis();
        if (now - lastDispatchTime > dispatchInterval) {
            lastDispatchTime = now;
            return true;
        }
        return false;
    }

    /**
     * Scans bounds in order and counts the first one not below size; for example 600 MiB passes 4
     * MiB and 500 MiB and is counted under "(500-1024]MB".
     */
    public void rangeCount(final Long size) {
        int i = 0;
        for (Long k : sizeRanges) {
            String v = ranges[i++];
            if (size > k) {
                continue;
            }
            Integer count = rangeCountMap.get(v);
            if (count == null) {
                count = 0;
            }
            rangeCountMap.put(v, ++count);
            break;
        }
    }

    public void add(UploadFileBean uploadFileBean) {
        if (duplicate) {
            if (hashSet.contains(uploadFileBean.getHash())) {
                return;
            }
            hashSet.add(uploadFileBean.getHash());
        }
        totalCount++;
        // Non-queued records have size zeroed here, so they add nothing to totalSize and are
        // bucketed as zero bytes. They still count in totalCount.
        if (uploadFileBean.getState() != UploadFileState.QUEUE) {
            uploadFileBean.setModifyTime(0L);
            uploadFileBean.setSize(0L);
            uploadFileBean.setHash("");
        }else{
            totalSize += uploadFileBean.getSize();
        }
        if (uploadFileBean.getRemark() == null) {
            uploadFileBean.setRemark("");
        }
        uploadFileBean.setAccessTime(System.currentTimeMillis());
        uploadFileBean.setTaskId(taskId);
        uploadFileBean.setMultipartId("");
        uploadFileBeans.add(uploadFileBean);

        if (uploadFileBean.getState() >= UploadFileState.FAILURE_UNKNOWN) {
            failure = true;
        }
        rangeCount(uploadFileBean.getSize());
    }

    public void add(Path dir) {
        dirList.addFirst(dir);
    }

    public boolean isSuccess() {
        return !failure;
    }

    public boolean isFillFull() {
        return uploadFileBeans.size() >= batchSize;
    }

    public void reset() {
        uploadFileBeans.clear();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<UploadFileBean> getUploadFileBeans() {
        return uploadFileBeans;
    }
}
