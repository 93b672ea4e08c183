/*
 * Keeps a process-wide map from each file's unionKey to its upload progress listener, filled by
 * UploadFileUtils.buildUploadFileRequest and read by the speed, progress and pause methods. The
 * map is a ConcurrentHashMap, so upload threads can add entries while readers iterate. Completed
 * listeners are pruned only as a side effect of speed and remove.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.NetworkSpeedV1;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class UploadProgressListenerHolder {
    private static final ConcurrentHashMap<String, DefaultProgressListener> container = new ConcurrentHashMap<>();

    private UploadProgressListenerHolder() {
    }

    public static void add(final UploadFileBean uploadFileBean, final DefaultProgressListener listener) {
        container.put(uploadFileBean.unionKey(), listener);
    }

    /**
     * Drops every completed listener, of any task, then reports the global upload speed counter;
     * the taskId argument plays no part in the result.
     */
    public static String speed(String taskId) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            ProgressListener listener = entry.getValue();
            if (listener.isComplete()) {
                keys.add(entry.getKey());
            }
        }

        for (String key : keys) {
            container.remove(key);
        }

        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();

        return formatSpeed(speed);
    }

    /**
     * Sums the network speed of every registered listener, complete or not, and returns the raw
     * value unformatted.
     */
    public static long totalSpeed() {
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            networkSpeedV1.sum(listener.getNetworkSpeed());
        }

        return networkSpeedV1.speed();
    }

    /**
     * Uses the same sum as totalSpeed(), limited to listeners tagged with taskId, and returns it
     * formatted.
     */
    public static String totalSpeed(String taskId) {
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            if (Objects.equals(taskId, listener.getTaskId())) {
                networkSpeedV1.sum(listener.getNetworkSpeed());
            }
        }

        long speed = networkSpeedV1.speed();
        return formatSpeed(speed);
    }

    /**
     * Converts bytes per second to bits and picks a decimal unit by strict comparison. For example
     * 200000 B/s becomes 1600000 bits, shown as "1.60Mbps", while exactly 125000 B/s gives 1000000
     * bits and "1000.00Kbps".
     */
    public static String formatSpeed(long speed) {
        String formatSpeed = "-";
        //格式化网速
        speed *= 8;
        if (speed > 1000 * 1000) {
            formatSpeed = String.format("%.2fMbps", speed / 1000000.0);
        } else if (speed > 1000) {
            formatSpeed = String.format("%.2fKbps", speed / 1000.0);
        } else {
            formatSpeed = String.format("%.2fbps", (double) speed);
        }

        return formatSpeed;
    }

    /**
     * Removes the task's listeners and also every completed listener of other tasks; keys are
     * gathered first and removed afterwards.
     */
    public static void remove(String taskId) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            if (listener.isComplete() || Objects.equals(taskId, listener.getTaskId())) {
                keys.add(entry.getKey());
            }
        }

        for (String key : keys) {
            container.remove(key);
        }
    }

    /**
     * A bean in SYNC state is shown as complete without a listener. Otherwise a listener stored
     * under the same key but tagged with another task is ignored, and a missing one gives 0% with
     * "0B/0B".
     */
    public static ProgressModel progress(UploadFileBean uploadFileBean) {
        if (Objects.equals(uploadFileBean.getState(), UploadFileState.SYNC)) {
            ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(100);
            Long size = uploadFileBean.getSize();
            progressModel.setText(progressText(size, size));
            return progressModel;
        }

        String taskId = uploadFileBean.getTaskId();
        String key = uploadFileBean.unionKey();

        DefaultProgressListener progressListener = container.get(key);
        if (progressListener != null && !Objects.equals(progressListener.getTaskId(), taskId)) {
            progressListener = null;
        }

        if (progressListener == null) {
            ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        } else {
            return progressListener.progress();
        }
    }

    /**
     * The unit is chosen from totalSize in binary steps by strict comparison, and size is shown in
     * that same unit. For example 524288 of 2097152 bytes gives "0.50MB/2.00MB", and a total of
     * exactly 1024 stays "1024B/1024B".
     */
    static String progressText(Long size, Long totalSize) {
        String text = size + "B/" + totalSize + "B";
        //根据不同大小  显示不同文字
        if (totalSize > (1024 * 1024 * 1024)) {
            text = String.format("%.2f", size / (1024 * 1024 * 1024.0)) + "GB/" + String.format("%.2f", totalSize / (1024 * 1024 * 1024.0)) + "GB";
        } else if (totalSize > (1024 * 1024)) {
            text = String.format("%.2f", size / (1024 * 1024.0)) + "MB/" + String.format("%.2f", totalSize / (1024 * 1024.0)) + "MB";
        } else if (totalSize > 1024) {
            text = String.format("%.2f", size / (1024.0)) + "KB/" + String.format("%.2f", totalSize / (1024.0)) + "KB";
        }
        return text;
    }

    /**
     * Looks the listener up by the string taskId + ":" + fileId, so it finds one only when that
     * string equals the key add stored; nothing is paused when no listener matches.
     */
    public static void pause(String taskId, Integer fileId) {
        DefaultProgressListener listener = container.get(taskId + ":" + fileId);
        if (listener != null && Objects.equals(listener.getTaskId(), taskId)) {
            listener.paused.set(true);
        }
    }
}
