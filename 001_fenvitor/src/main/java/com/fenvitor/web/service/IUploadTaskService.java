package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

/**
 * Upload task service; generic CRUD comes from MyBatis-Plus IService.
 */
public interface IUploadTaskService extends IService<UploadTaskBean> {

	UploadTaskBean create(CreateUploadTaskRequest request);
	
	List<UploadTaskBean> listWithSort();

	List<UploadTaskBean> listForResume(String userId);

	/**
	 * Overloaded with and without a currentTaskId.
	 */
	UploadTaskBean firstWaitUploadWithSort();

	UploadTaskBean firstWaitUploadWithSort(String currentTaskId);

	boolean top(final String taskId);

	void createFailure(final String taskId, final String reason);

	/**
	 * 开始扫描
	 *
	 * @param taskId 上传任务id
	 * @param startTime 扫描开始时间
	 */
	void scan(final String taskId, final Long startTime);
	
	/**
	 * 扫描完成
	 *
	 * @param taskId 上传任务id
	 * @param startTime 扫描开始时间
	 */
	void scanSuccess(final String taskId, final Long startTime, UploadFileWalkModel walkModel);
	
	/**
	 * 扫描失败
	 *
	 * @param taskId 上传任务id
	 * @param error  错误信息
	 */
	void scanFailure(final String taskId, final String error);

	/**
	 * 扫描失败
	 *
	 * @param taskId 上传任务id
	 * @param error  错误信息
	 */
	void scanFailure(final String taskId, final String error, final UploadFileWalkModel walkModel);

	void startUpload(String taskId);

	/**
	 * cancel, pause, resume and top report their outcome as a boolean.
	 */
	boolean cancel(String taskId);

	boolean pause(String taskId);

	List<String> pausedIds();

	List<UploadTaskBean> notTerminated();

	boolean resume(final String taskId);

	void updateProgress(UploadTaskBean task);

	void finish(UploadTaskBean task);

	/**
	 * archive is overloaded to take either the bean or only its id.
	 */
	void archive(UploadTaskBean task);

	void archive(String taskId);

	/**
	 * farmId and type are boxed Integers, unlike the int limit used for paging.
	 */
	void uploadPlan(UploadFileWalkModel uploadFileWalk, Integer farmId, Integer type);

	UploadTaskBean findById(String id);

	void updatePriority(UploadTaskBean task);
}
