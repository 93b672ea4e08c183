/*
 * Declares the download-task lifecycle over DownloadTaskBean: creation from a job result request,
 * scan callbacks that attach a file walk, pause, resume and priority, progress updates, finish and
 * archive, and lookups by job id with an auto flag or by priority.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadTaskBean;

import java.util.List;

public interface IDownloadTaskService extends IService<DownloadTaskBean> {

	DownloadTaskBean create(DownloadJobResultFileRequest request);

	/**
	 * The scan start and success callbacks carry startTime, but the failure callback carries only
	 * the error text.
	 */
	void scan(final String taskId, final Long startTime);

	/**
	 * Takes the file walk result along with the same kind of startTime that scan receives.
	 */
	void scanSuccess(final String taskId, final Long startTime, DownloadFileWalkModel fileWalk);

	void scanFailure(final String taskId, final String error);

	/**
	 * Pause, resume and priority each take their own request model rather than a task id.
	 */
	void pause(PauseDownloadResultTaskRequest request);

	void resume(ResumeDownloadResultTaskRequest request);

	void priority(PriorityDownloadResultTaskRequest request);

	List<DownloadTaskBean> archive();

	void finish(DownloadTaskBean task);

	/**
	 * Paged listing returned as a MyBatis-Plus IPage built from the list request.
	 */
	IPage<DownloadTaskBean> list(ListDownloadResultTaskRequest request);

	List<DownloadTaskBean> listForResume();

	List<DownloadTaskBean> listForSyncState();

	/**
	 * Progress has three separate update methods, each taking the whole task bean.
	 */
	void updateProgress(DownloadTaskBean task);

	void updateRunningProgress(DownloadTaskBean task);

	void updateTerminatedProgress(DownloadTaskBean task);

	List<DownloadTaskBean> notTerminated();

	DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto);

	DownloadTaskBean findFirstByJobIdAndAuto(Long jobId, Integer auto);

	List<DownloadTaskBean> findByPriority();

	boolean downloading(DownloadTaskBean task);

	void updateSubJobId(DownloadTaskBean task);
}
