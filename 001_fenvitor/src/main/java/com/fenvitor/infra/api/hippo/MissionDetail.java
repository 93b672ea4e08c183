package com.fenvitor.infra.api.hippo;

import lombok.Data;

/**
 * A job group (mission) as renderhippo returns it. name is the scene file the job was submitted
 * with, and may carry its directory.
 */
@Data
public class MissionDetail {
    private Long id;
    private String name;
    private String taskId;
    private String taskName;
    private String number;
    private String farmId;
    private String softwareType;
    private String submitTime;

    /**
     * The scene file name without any directory, e.g. "D:\\work\\shot.max" gives "shot.max".
     */
    public String name() {
        if (name == null) {
            return null;
        }
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(i + 1);
    }

    /**
     * The scene file name without directory and last extension; null when there is no name.
     */
    public String sceneName() {
        String fileName = name();
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        int i = fileName.lastIndexOf('.');
        return i > 0 ? fileName.substring(0, i) : fileName;
    }
}
