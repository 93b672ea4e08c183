package com.fenvitor.infra.api.transporter.supports;

import com.fenvitor.transport.model.FileMode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One entry of a result file listing; type "2" is a folder (FileType), isDownload 1 means already downloaded.
 */
@Data
public class ResultFileModelBean {
    private Long id;
    private String name;
    private String path;
    private Long parent;
    private String type;
    private Long size;
    private String number;
    private Integer resultType;
    private Integer storage;
    private Integer isDownload;
    private String preSignedUrl;
    private Long groupId;
    private Long jobId;
    /**
     * Same time text as the transporter's resource listing.
     */
    @JsonSerialize(using = FileMode.TimeSerializer.class)
    @JsonDeserialize(using = FileMode.TimeDeserializer.class)
    private LocalDateTime createTime;
}
