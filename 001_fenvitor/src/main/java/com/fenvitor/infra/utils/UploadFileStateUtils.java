/*
 * Tracks upload items as running or paused in two concurrent sets keyed by "taskId:id". For
 * example, task "t1" with id 5 gives "t1:5", and a null id gives "t1:null".
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UploadFileStateUtils {

	private final static Set<String> RUNNING_COLLECT = ConcurrentHashMap.newKeySet();
	
	private final static Set<String> PAUSED_COLLECT = ConcurrentHashMap.newKeySet();
	
	/**
	 * Scans every running key for the prefix taskId + ":". The colon keeps "t1" from matching
	 * "t10:3".
	 */
	public static boolean isRunning(String taskId) {
		for(String key : RUNNING_COLLECT) {
			if(key.startsWith(taskId + ":")) {
				return true;
			}
		}
		return false;
	}
	
	public static void addRunning(UploadFileBean bean) {
		String key = unionKey(bean);
		
		RUNNING_COLLECT.add(key);
	}
	
	public static boolean isRunning(UploadFileBean bean) {
		String key = unionKey(bean);
		
		return RUNNING_COLLECT.contains(key);
	}
	
	public static void removeRunning(UploadFileBean bean) {
		String key = unionKey(bean);
		
		RUNNING_COLLECT.remove(key);
	}
	
	public static void addPaused(String taskId, Integer id) {
		String key = unionKey(taskId, id);
		
		PAUSED_COLLECT.add(key);
	}
	
	/**
	 * The pause flag is consumed: a true result removes the key, so the next check for the same
	 * item returns false.
	 */
	public static boolean isPaused(UploadFileBean bean) {
		String key = unionKey(bean);
		
		boolean isPaused = PAUSED_COLLECT.contains(key);
		if(isPaused) {
			PAUSED_COLLECT.remove(key);
		}
		return isPaused;
	}
	
	public static void removePaused(UploadFileBean bean) {
		String key = unionKey(bean);
		
		PAUSED_COLLECT.remove(key);
	}
	
	static String unionKey(UploadFileBean bean) {
		return unionKey(bean.getTaskId(), bean.getId());
	}
	
	static String unionKey(String taskId, Integer id) {
		return taskId + ":" + id;
	}
}
