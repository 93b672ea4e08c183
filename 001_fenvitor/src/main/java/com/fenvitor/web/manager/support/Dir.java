package com.fenvitor.web.manager.support;

import lombok.Data;

/**
 * A remote directory still to be walked: its id and its path relative to the walk's start.
 */
@Data
public class Dir {
    private Long id;
    private String path;
}
