package com.fenvitor.transport.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The parameters for multipart upload
 */

@Data
@EqualsAndHashCode(callSuper = false)
public class UploadFileRequest extends GenericRequest {

    private static final Logger log = LoggerFactory.getLogger(UploadFileRequest.class);

    static final String RESOURCE_PATH = "";

    /**
     * The size of part for uploading. Minimum part size is 100KB.
     * default: 100KB.
     */
    private long partSize = 100 * 1024;

    /**

     Multi-task concurrent number, between 1 and 1000

     default: 1.
      */

    private int taskNum = 1;

    /**

     The file to upload. You must specify this value.
     */

    private String uploadFile;

    /**

     Whether you need to enable checkpoint.
     */

    private boolean enableCheckpoint;

    /**

     The file used for checkpointing for resumable uploads.
     */

    private String checkpointFile;

    /**

     The metadata for the target object.
     */

    private ObjectMetadata objectMetadata;

    /**

     The callback parameters for the uploaded object.
     */

    private Callback callback;
    /**

     The traffic limit.
     */
    private int trafficLimit;

    private Boolean sequentialMode;

    private Long size;

    private String path;

    private Long modifyTime;

    private String hash;

    private String hashType;

    private String channel;

    private AtomicBoolean runnable;

    private AtomicBoolean paused;


    /**
     The engine used to transmit the file.
     */
    private TransmitEngine transmitEngine;

    /**
     * False when runnable was never set, so a null flag means not runnable.
     */
    public boolean runnable(){
        return this.runnable != null && this.runnable.get();
    }


    /**
     Whether check whether the file has been modified after the upload is complete.
     */
    private boolean checkModified = true;


    private String num;

    public UploadFileRequest() {
        super(RESOURCE_PATH);
    }
    /**
     * Values below 100 KB are raised to 100 KB, not rejected; e.g. 50000 becomes 102400.
     */
    public void setPartSize(long partSize) {
        if (partSize < (100*1024)) {
            this.partSize = 100*1024;
        } else {
            this.partSize = partSize;
        }
    }



    /**
     * Clamps into 1..1000 instead of rejecting: 0 becomes 1, 5000 becomes 1000.
     */
    public void setTaskNum(int taskNum) {
        if (taskNum < 1) {
            this.taskNum = 1;
        } else if (taskNum > 1000) {
            this.taskNum = 1000;
        } else {
            this.taskNum = taskNum;
        }
    }

    /**
     * True if size or mtime differ from the recorded size and modifyTime; false when checking is
     * off or the attributes cannot be read.
     */
    public boolean isModified(){
        if (!this.checkModified) {
            return false;
        }
        // Paths.get throws if uploadFile is null; that is not caught below.
        Path target = Paths.get(this.uploadFile);
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException e) {
            log.warn("check Modified after upload [{}] error", target, e);
            return false;
        }
        long size = attrs.size();
        FileTime lastModifiedTime = attrs.lastModifiedTime();
        // A null recorded size or modifyTime never equals the boxed value, so it counts as
        // modified.
        return !Objects.equals(size, this.size)
                || !Objects.equals(lastModifiedTime.toMillis(), this.modifyTime);
    }
}
