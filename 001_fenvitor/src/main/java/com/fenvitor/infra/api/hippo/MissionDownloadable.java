package com.fenvitor.infra.api.hippo;

import java.util.Map;

import lombok.Data;

/**
 * Which jobs of a mission may be downloaded. A non-zero code (e.g. insufficient balance) blocks
 * every job; idsMap maps job id to its own permission, and no map means no per-job limit.
 */
@Data
public class MissionDownloadable {
    private int code;
    private Map<Long, Boolean> idsMap;

    public boolean downloadable(Long jobId) {
        if (code != 0) {
            return false;
        }
        return idsMap == null || Boolean.TRUE.equals(idsMap.get(jobId));
    }
}
