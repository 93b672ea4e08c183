/*
 * Declares the lifecycle of resolve tasks. Each controller-facing call pairs a request type with
 * its own response type: create, retry, pause, resume, cancel, delete, priority, detail, list and
 * submit. The two no-argument methods, resumeWorkSpace and resolve, take no request and return
 * nothing.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CancelResolveTaskRequest;
import com.fenvitor.web.controller.model.CancelResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.CreateResolveTaskResponse;
import com.fenvitor.web.controller.model.DeleteResolveTaskRequest;
import com.fenvitor.web.controller.model.DeleteResolveTaskResponse;
import com.fenvitor.web.controller.model.DetailResolveTaskRequest;
import com.fenvitor.web.controller.model.DetailResolveTaskResponse;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskResponse;
import com.fenvitor.web.controller.model.PauseResolveTaskRequest;
import com.fenvitor.web.controller.model.PauseResolveTaskResponse;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskResponse;
import com.fenvitor.web.controller.model.ResumeResolveTaskRequest;
import com.fenvitor.web.controller.model.ResumeResolveTaskResponse;
import com.fenvitor.web.controller.model.RetryResolveTaskRequest;
import com.fenvitor.web.controller.model.RetryResolveTaskResponse;
import com.fenvitor.web.controller.model.SubmitResolveTaskRequest;
import com.fenvitor.web.controller.model.SubmitResolveTaskResponse;

public interface IResolveTaskManager {
    CreateResolveTaskResponse create(CreateResolveTaskRequest request);

    /**
     * Spelled resumeWorkSpace with a capital S and takes no user id, unlike
     * IUploadManager.resumeWorkspace(String).
     */
    void resumeWorkSpace();

    /**
     * 解析
     */
    void resolve();

    RetryResolveTaskResponse retry(RetryResolveTaskRequest request);

    PauseResolveTaskResponse pause(PauseResolveTaskRequest request);

    ResumeResolveTaskResponse resume(ResumeResolveTaskRequest request);

    CancelResolveTaskResponse cancel(CancelResolveTaskRequest request);

    DeleteResolveTaskResponse delete(DeleteResolveTaskRequest request);

    PriorityResolveTaskResponse priority(PriorityResolveTaskRequest request);

    DetailResolveTaskResponse detail(DetailResolveTaskRequest request);

    ListResolveTaskResponse list(ListResolveTaskRequest request);

    /**
     * Receives a SubmitResolveTaskRequest, whose own annotations constrain the upload mode, key
     * frame strategy, blocking fields and model map.
     */
    SubmitResolveTaskResponse submit(SubmitResolveTaskRequest request);
}
