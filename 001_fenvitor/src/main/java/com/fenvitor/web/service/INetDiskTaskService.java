/*
 * Declares operations for net-disk tasks stored as NetDiskTaskBean, covering both upload and
 * download directions: scan callbacks, upload start, progress, finish and archive, building a bean
 * from a request, paged listings, and pause, resume and delete by request.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.DeleteUploadRequest;
import com.fenvitor.web.controller.model.FindListRequest;
import com.fenvitor.web.controller.model.NetDiskTaskRequest;
import com.fenvitor.web.controller.model.PauseUploadRequest;
import com.fenvitor.web.controller.model.ResumeUploadRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;

import java.util.List;

public interface INetDiskTaskService extends IService<NetDiskTaskBean> {

	void scan(final String taskId, final Long startTime);

	/**
	 * Scan progress takes only the upload walk model; no download counterpart is declared.
	 */
	void scanProgress(final String taskId, final UploadFileWalkModel fileWalk);

	void scanSuccess(final String taskId, final Long startTime, final UploadFileWalkModel fileWalk);

	/**
	 * scanSuccess is overloaded on the walk model type, so upload and download scans share this
	 * task type.
	 */
	void scanSuccess(String taskId, Long startTime, DownloadFileWalkModel fileWalk);

	void scanFailure(final String taskId, final String error);

	void startUpload(final String taskId);

	void updateProgress(final NetDiskTaskBean diskTask);

	void finish(final NetDiskTaskBean diskTask);

	void archive(NetDiskTaskBean diskTask);

	/**
	 * type is a raw int, and file is passed beside the request instead of being read from it.
	 */
	NetDiskTaskBean buildNetDiskTaskBean(NetDiskTaskRequest request, String file, int type);

	/**
	 * Upload, download and complete views each page from the same FindListRequest.
	 */
	IPage<NetDiskTaskBean> uploadTaskPageList(FindListRequest request);

	void pauseUploadTask(PauseUploadRequest request);

	void resumeUploadTask(ResumeUploadRequest request);

	void deleteUploadTask(DeleteUploadRequest request);

	IPage<NetDiskTaskBean> downloadTaskPageList(FindListRequest request);

	IPage<NetDiskTaskBean> completeTaskPageList(FindListRequest request);

	/**
	 * Resumable tasks are looked up for one user id.
	 */
	List<NetDiskTaskBean>  listForResume(String userId);
}
