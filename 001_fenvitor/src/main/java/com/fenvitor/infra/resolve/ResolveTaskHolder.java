/*
 * A static, thread-shared map from task id to running Process. add registers a process, stop
 * removes and kills it, and stopped reports that the id is absent.
 */
package com.fenvitor.infra.resolve;

import java.util.concurrent.ConcurrentHashMap;

public class ResolveTaskHolder {

    private static final ConcurrentHashMap<String, Process> container = new ConcurrentHashMap<>();

    private ResolveTaskHolder() {
    }


    public static void add(String taskId, Process process) {
        // Adding an existing id replaces the earlier process in the map without destroying it.
        container.put(taskId, process);
    }

    public static void stop(String taskId) {
        // Removal comes before destroying, so stopped is true at once and a second stop does
        // nothing.
        Process process = container.remove(taskId);
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /**
     * Also true for an id that was never added.
     */
    public static boolean stopped(String taskId) {
        return !container.containsKey(taskId);
    }
}
