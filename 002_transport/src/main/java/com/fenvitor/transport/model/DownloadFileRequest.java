package com.fenvitor.transport.model;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The parameters for a (ranged, resumable) download. Data is written to tempDownloadFile + ".tmp"
 * and moved to the download file when all parts are in.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DownloadFileRequest extends GenericRequest {

    /** Size of each ranged part, and files up to this size are fetched in one request. */
    public static final long PART_SIZE = 10L * 1024 * 1024;

    private String tempDownloadFile;
    /** When the download file already exists, write to a free name "x(1).ext" instead. */
    private boolean autoRename;
    private boolean enableCheckpoint;
    private String checkpointFile;
    private long totalSize;
    private int taskNum = 1;
    /** A presigned URL; without it the file is read from resource/file with the parameters. */
    private URL absoluteUrl;
    private AtomicBoolean runnable;
    private AtomicBoolean paused;

    public DownloadFileRequest() {
        super(GetObjectRequest.RESOURCE_PATH);
    }

    public String getDownloadFile() {
        return tempDownloadFile;
    }

    /**
     * Clamps into 1..1000 like UploadFileRequest.
     */
    public void setTaskNum(int taskNum) {
        this.taskNum = Math.max(1, Math.min(1000, taskNum));
    }

    /**
     * Stop when runnable was cleared or paused set; a missing flag does not stop.
     */
    public boolean stopped() {
        return (runnable != null && !runnable.get()) || (paused != null && paused.get());
    }
}
