/*
 * Type codes for a file entry, stored as strings: "1" marks a file, "2" a folder.
 */
package com.fenvitor.transport.model;

public class FileType {

    public static final String FILE = "1";
    /**
     * 文件夹
     */
    public static final String FOLDER = "2";

}
