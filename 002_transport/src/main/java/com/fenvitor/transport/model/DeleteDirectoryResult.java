/*
 * Result of a directory delete: the directory name, a delete count, and a next-delete token.
 */
package com.fenvitor.transport.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 返回
 */
@Getter
@Setter
public class DeleteDirectoryResult extends GenericResult {
    private String directoryName;
    private int deleteNumber;

    private String nextDeleteToken;

}
