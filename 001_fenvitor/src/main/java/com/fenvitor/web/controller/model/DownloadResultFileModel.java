/*
 * Lombok @Data generates accessors, equals, hashCode and toString for one download result row:
 * identity, order, task group, state and error as codes with texts, and transfer counts and sizes.
 */
package com.fenvitor.web.controller.model;

import lombok.Data;

@Data
public class DownloadResultFileModel {

    private String id;

    private String order;

    private String name;

    private String taskGroupName;

    private Long priority;

    private Integer state;

    private String stateText;

    private Integer error;

    private String errorText;

    private Integer completeNumber;

    private Integer totalNumber;

    private Long completeSize;

    private Long totalSize;

    private String fileCount;

    /**
     * Reuses the nested progress type from the upload model.
     */
    private UploadFileModel.Progress progress;

    private Long jobId;
}
