/*
 * Turns one file's progress events into counters and speeds. Length events set the expected byte
 * count. Byte events add to the done count, to this listener's own meter and to one of two meters
 * shared by all uploads or all downloads. Completion or failure marks the listener finished.
 * progress() can read these counters at any time to build a percent, a "done/total" text and a
 * current speed, and the counters are atomic so transfer threads can publish while another thread
 * polls.
 */
package com.fenvitor.transport.event;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

/**
 * Progress of one file of a task: bytes done against the announced length, its own speed, and
 * the process-wide upload/download speeds.
 */
public class DefaultProgressListener implements ProgressListener {
    /**
     * Shared by every listener in the process: request bytes go to the upload meter and response
     * bytes to the download meter.
     */
    public static final NetworkSpeedV1 GLOBAL_NETWORK_UPLOAD_SPEED = new NetworkSpeedV1();
    public static final NetworkSpeedV1 GLOBAL_NETWORK_DOWNLOAD_SPEED = new NetworkSpeedV1();

    @Getter
    private final String taskId;
    /** Set by the user to pause; the transfer checks it between chunks. */
    @Getter
    public final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * A small file is sent whole without byte events, so its completion counts all its bytes.
     */
    @Setter
    private boolean smallFile;
    @Getter
    private final NetworkSpeedV1 networkSpeed = new NetworkSpeedV1();

    private final AtomicLong totalBytes = new AtomicLong();
    private final AtomicLong transferredBytes = new AtomicLong();
    private volatile boolean complete;

    public DefaultProgressListener(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void progressChanged(ProgressEvent event) {
        switch (event.getEventType()) {
            case REQUEST_CONTENT_LENGTH_EVENT:
            case RESPONSE_CONTENT_LENGTH_EVENT:
                // Set rather than added, so the latest length event wins; a resumed transfer
                // announces only its remaining bytes here.
                totalBytes.set(event.getBytes());
                break;
            case REQUEST_BYTE_TRANSFER_EVENT:
                transferred(event.getBytes(), GLOBAL_NETWORK_UPLOAD_SPEED);
                break;
            case RESPONSE_BYTE_TRANSFER_EVENT:
                transferred(event.getBytes(), GLOBAL_NETWORK_DOWNLOAD_SPEED);
                break;
            case TRANSFER_COMPLETED_EVENT:
                // For a small file, rest is total minus done. For example, total 2048 and done 0
                // counts 2048 bytes at completion, so the percent reaches 100.
                long rest = totalBytes.get() - transferredBytes.get();
                if (smallFile && rest > 0) {
                    transferred(rest, GLOBAL_NETWORK_UPLOAD_SPEED);
                }
                // Besides answering isComplete, this makes progress() report a speed of 0.
                complete = true;
                break;
            case TRANSFER_FAILED_EVENT:
                complete = true;
                break;
            default:
                break;
        }
    }

    private void transferred(long bytes, NetworkSpeedV1 global) {
        transferredBytes.addAndGet(bytes);
        networkSpeed.add(bytes);
        global.add(bytes);
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public ProgressModel progress() {
        long total = totalBytes.get();
        // Clamped to the range 0 to total, so the percent cannot pass 100. For example, done 1200
        // with total 1000 becomes 1000, which is 100%.
        long done = Math.min(transferredBytes.get(), Math.max(total, 0));
        ProgressModel model = new ProgressModel();
        // Integer math truncates, so 250 of 1000 gives 25. With no known total, the percent is 0
        // until completion and then 100.
        model.setProgress(total > 0 ? (int) (done * 100 / total) : (complete ? 100 : 0));
        model.setText(progressText(done, total));
        model.setSpeed(complete ? 0 : networkSpeed.speed());
        return model;
    }

    /**
     * The unit follows the total with binary steps, e.g. "0.75MB/1.50MB" or "512B/1024B".
     */
    static String progressText(long size, long totalSize) {
        // The thresholds are strict, so exactly 1024 bytes stays in B. A total of 1536 with 768
        // done gives "0.75KB/1.50KB".
        if (totalSize > 1024L * 1024 * 1024) {
            return String.format("%.2fGB/%.2fGB", size / (1024 * 1024 * 1024.0), totalSize / (1024 * 1024 * 1024.0));
        } else if (totalSize > 1024L * 1024) {
            return String.format("%.2fMB/%.2fMB", size / (1024 * 1024.0), totalSize / (1024 * 1024.0));
        } else if (totalSize > 1024) {
            return String.format("%.2fKB/%.2fKB", size / 1024.0, totalSize / 1024.0);
        }
        return size + "B/" + totalSize + "B";
    }
}
