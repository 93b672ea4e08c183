/*
 * Declares download-file operations over DownloadFileBean on top of MyBatis-Plus IService: batch
 * save and per-task delete, state updates, batched listing for download, per-state summaries, and
 * single-file pause, resume and logical delete by Long id.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

public interface IDownloadFileService extends IService<DownloadFileBean> {

	void deleteByTaskId(final String taskId);

	void batchSave(final List<DownloadFileBean> downloadFiles);

	void updateState(final DownloadFileBean downloadFile);

	void updateStateAndRemark(final DownloadFileBean downloadFile);

	/**
	 * Takes a task id, a last id and a row limit, so callers fetch a task's files in batches.
	 */
	List<DownloadFileBean> listForDownload(String taskId, Long lastId, int limit);

	List<FileStateClassify> listForStateClassify(String taskId);

	boolean resumeWorkspace(String taskId, boolean needResume);

	List<DownloadFileBean> downloadFiles(String taskId, boolean success);

	void pause(Long id);

	boolean resume(Long id);

	void logicalDelete(Long id);

	DownloadFileBean findById(Long id);

	List<DownloadFileBean> findNotDownloadedByTaskId(String taskId);

	void batchUpdateDownloaded(String taskId, List<Long> toUpdate);

	void archive(String taskId);

	DownloadFileBean findDownloadByTaskId(String taskId);

	void refreshUrl(DownloadFileBean file);
}
