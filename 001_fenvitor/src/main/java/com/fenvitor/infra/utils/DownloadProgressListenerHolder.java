/*
 * Keeps one static map from download file id to its progress listener.
 * DownloadFileUtils.downloadFile fills it, and the methods here read it for speed, progress and
 * pausing. Within this class only speed() and remove(taskId) evict entries, and both drop every
 * completed listener as they go.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.NetworkSpeedV1;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadProgressListenerHolder {

    /**
     * Iterating a ConcurrentHashMap's entry set while other threads add or remove entries does not
     * throw ConcurrentModificationException.
     */
    private static final ConcurrentHashMap<Long, DefaultProgressListener> container = new ConcurrentHashMap<>();

    private DownloadProgressListenerHolder() {

    }

    public static void add(final DownloadFileBean bean, final DefaultProgressListener listener) {
        // A second add for the same bean id replaces the earlier listener.
        container.put(bean.getId(), listener);
    }

    /**
     * Prunes completed listeners, then reports GLOBAL_NETWORK_DOWNLOAD_SPEED. That global figure
     * is not computed from the map, so pruning does not change the returned value.
     */
    public static String speed() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            ProgressListener listener = entry.getValue();
            if (listener.isComplete()) {
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            container.remove(id);
        }
        long speed = DefaultProgressListener.GLOBAL_NETWORK_DOWNLOAD_SPEED.speed();
        return UploadProgressListenerHolder.formatSpeed(speed);
    }

    public static long totalSpeed() {
        // Sums each listener's speed into a fresh accumulator and returns the raw number, unlike
        // the formatted string the other speed methods return.
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            networkSpeedV1.sum(listener.getNetworkSpeed());
        }
        return networkSpeedV1.speed();
    }

    public static String totalSpeed(String taskId) {
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            // Objects.equals lets a null taskId match listeners whose own task id is null.
            if (Objects.equals(taskId, listener.getTaskId())) {
                networkSpeedV1.sum(listener.getNetworkSpeed());
            }
        }
        long speed = networkSpeedV1.speed();
        return UploadProgressListenerHolder.formatSpeed(speed);
    }

    public static ProgressModel progress(Long downloadFileId) {
        ProgressListener progressListener = container.get(downloadFileId);
        // An unknown or already pruned id yields zero progress with text "0B/0B" instead of null,
        // so callers need no null check.
        if (progressListener == null) {
            ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        }
        return progressListener.progress();
    }

    public static DefaultProgressListener listener(Integer fileId) {
        // keys are Long, so the id must be widened before the lookup
        return container.get(fileId.longValue());
    }

    public static void pause(Long fileId) {
        DefaultProgressListener listener = container.get(fileId);
        // An unknown id is ignored silently; otherwise the flag is set on the stored listener
        // object itself.
        if (listener != null) {
            listener.paused.set(true);
        }
    }


    public static void remove(String taskId) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            // One pass removes both completed listeners from any task and every listener of the
            // given task, finished or not.
            if (listener.isComplete() || Objects.equals(taskId, listener.getTaskId())) {
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            container.remove(id);
        }
    }
}
