/*
 * Declares the operations on upload tasks. Tasks can be created, listed in sorted order, topped,
 * cancelled, paused, resumed, deleted, retried, aborted and prioritised. The interface also
 * resumes a user's workspace, archives a persisted UploadTaskBean, lists files and produces an
 * estimate.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

public interface IUploadManager {
    CreateUploadTaskResponse create(CreateUploadTaskRequest request);

    List<UploadTaskModel> listWithSort();

    /**
     * top, cancel, pause, resume and delete share EditUploadTaskRequest and
     * EditUploadTaskResponse. The method called, not the request, determines the action.
     */
    EditUploadTaskResponse top(EditUploadTaskRequest request);

    EditUploadTaskResponse cancel(EditUploadTaskRequest request);

    EditUploadTaskResponse pause(EditUploadTaskRequest request);

    EditUploadTaskResponse resume(EditUploadTaskRequest request);

    EditUploadTaskResponse delete(EditUploadTaskRequest request);

    /**
     * Takes the user id, unlike IDownloadManager.resumeWorkspace, which takes none.
     */
    void resumeWorkspace(String userId);

    UploadFileRetryResponse retry(UploadFileRetryRequest request);

    void archive(UploadTaskBean uploadTaskBean);

    UploadFileAbortResponse abort(UploadFileAbortRequest request);

    UploadFileListResponse list(UploadFileListRequest request);

    /**
     * Takes no arguments, so any estimate is built without caller input.
     */
    EstimateResponse estimate();

    /**
     * Uses its own request and response types, separate from the shared edit types used by top.
     */
    PriorityUploadTaskResponse priority(PriorityUploadTaskRequest request);
}
