/*
 * Declares per-file upload state operations: creating a task's file state table, batch save with
 * optional hash update, batched listing and counting for upload, state, remark, hash and multipart
 * id updates, per-state summaries, sync listing, retry, abort and archive.
 */
package com.fenvitor.web.service;

import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

/**
 * Files are addressed by task id plus an Integer file index rather than a Long id, unlike the
 * download file service, and no IService is extended.
 */
public interface IUploadFileService {
	
	/**
	 * 创建文件状态表
	 */
	void createTable(String taskId);

	/**
	 * 批量保存文件状态
	 *
	 * @param uploadFiles 文件状态集合
	 */
	void batchSave(List<UploadFileBean> uploadFiles, final boolean updateHash);

	/**
	 * Takes a task id, a last id and a row limit, so callers fetch a task's files in batches.
	 */
	List<UploadFileBean> listForUpload(final String taskId, Long lastId, int limit);

	long countForUpload(String taskId);

	/**
	 * Both batch calls address files by index within one task; batchUpdateState also takes the new
	 * state to set.
	 */
	void instantTransmissionSuccess(final String taskId, List<Integer> fileIndexes);

	void batchUpdateState(String taskId, List<Integer> fileIndexes, Integer newState);

	/**
	 * 根据任务id删除记录
	 *
	 * @param taskId 任务id
	 */
	void deleteByTaskId(String taskId);

	/**
	 * 根据任务id和hash保存状态
	 *
	 * @param uploadFile 文件
	 */
	void updateState(UploadFileBean uploadFile);

	/**
	 * 根据任务id和hash保存状态
	 *
	 * @param uploadFile 文件
	 */
	void updateStateAndRemark(UploadFileBean uploadFile);

	/**
	 * 根据任务id和hash保存状态
	 *
	 * @param uploadFile 文件
	 */
	void updateStateAndMultipartId(UploadFileBean uploadFile);

	/**
	 * 批量保存文件状态
	 *
	 * @param uploadFiles 文件状态集合
	 */
	void batchUpdateStateAndMultipartId(List<UploadFileBean> uploadFiles);

	/**
	 * 根据任务id获取未删除文件列表
	 *
	 * @param taskId 任务id
	 * @return 文件集合
	 */
	List<UploadFileBean> listForSync(String taskId);

	List<FileStateClassify> listForStateClassify(final String taskId);

	boolean resumeWorkspace(String taskId);

	void uploadReset(String taskId);

	/**
	 * list also receives the transmission error types, passed separately from the request.
	 */
	UploadFileListResponse list(UploadFileListRequest request, final List<String> transmissionErrorTypeList);

	UploadFileRetryResponse retry(UploadFileRetryRequest request);

	void archive(String taskId);

	/**
	 * abort takes the owning UploadTaskBean as well as the request.
	 */
	UploadFileAbortResponse abort(UploadFileAbortRequest request, UploadTaskBean task);

	void updateHash(UploadFileBean file);

	void pause(String taskId, Integer fileIndex);

	boolean resume(String taskId, Integer fileIndex);

	void logicalDelete(String taskId, Integer fileIndex);

	UploadFileBean findById(String taskId, Integer fileIndex);
}
