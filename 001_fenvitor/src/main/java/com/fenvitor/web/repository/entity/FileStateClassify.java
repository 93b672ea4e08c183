package com.fenvitor.web.repository.entity;

import lombok.Data;

/**
 * One row of a file table grouped by state: the number and total size of the files in that state.
 */
@Data
public class FileStateClassify {

    private Integer state;

    private Long totalSize;

    private Integer totalCount;
}
