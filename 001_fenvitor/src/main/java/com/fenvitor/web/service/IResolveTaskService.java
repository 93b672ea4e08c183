/*
 * Declares resolve-task operations keyed by a String task id: creation with a scene, fetching one
 * task to resolve, step-success callbacks, workspace resume, and retry, pause, resume, cancel,
 * delete and priority.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.repository.entity.ResolveTaskBean;

/**
 * Does not extend IService, unlike the download and net-disk services, so callers get only these
 * methods.
 */
public interface IResolveTaskService {

	void create(CreateResolveTaskRequest request, String scene);
	
	ResolveTaskBean findOneForResolve();
	
	void finish(ResolveTaskBean resolveTask);
	
	void submitSuccess(ResolveTaskBean resolveTask);
	
	void createOrderSuccess(ResolveTaskBean resolveTask);

	void createResolveJobSuccess(ResolveTaskBean resolveTask);
	
	void resumeWorkSpace();
	
	void retry(String taskId);
	
	void pause(String taskId);
	
	void resume(String taskId);
	
	void cancel(String taskId);
	
	void delete(String taskId);
	
	void priority(PriorityResolveTaskRequest request);
	
	ResolveTaskBean findById(String taskId);
	
	IPage<ResolveTaskBean> pageList(ListResolveTaskRequest request);
	
}
