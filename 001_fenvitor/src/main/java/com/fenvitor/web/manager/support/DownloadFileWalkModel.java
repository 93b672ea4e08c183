/*
 * Gathers download file records into batches during a directory walk, skipping any record whose
 * remote id was already seen and keeping a running count and byte total. Callers add records,
 * check isFillFull, take getList and then call reset. Only the batch list is cleared, so totals
 * and seen ids carry over between batches. Directories are pushed onto the front of dirList.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.web.repository.entity.DownloadFileBean;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Data
public class DownloadFileWalkModel {
    private final int batchSize = 5_000;
    private final List<DownloadFileBean> list = new ArrayList<>();

    private String taskId;
    private long totalSize;
    private int totalCount;
    private final LinkedList<Dir> dirList = new LinkedList<>();
    private final Set<Long> hashSet = new HashSet<>();

    private boolean failure = false;

    public void add(DownloadFileBean downloadFileBean) {
        // The seen-id set is never cleared by reset, so a remote id is counted once for the whole
        // walk, not once per batch.
        if (hashSet.contains(downloadFileBean.getRemoteId())) {
            return;
        }
        hashSet.add(downloadFileBean.getRemoteId());
        totalCount++;
        totalSize += downloadFileBean.getSize();
        downloadFileBean.setRemark("");
        list.add(downloadFileBean);
    }

    public void addDir(Long dirID, String path){
        Dir dir = new Dir();
        dir.setId(dirID);
        dir.setPath(path);
        dirList.addFirst(dir);
    }

    public boolean isSuccess() {
        return !failure;
    }

    public boolean isFillFull() {
        return list.size() >= batchSize;
    }

    public void reset() {
        list.clear();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<DownloadFileBean> getList() {
        return list;
    }
}
