/*
 * Drives resolve tasks from creation through farm submission. The request methods change a task
 * row through the resolve task service and, if the task's own check allowed the change, record an
 * operation on the farm and either queue a resolve pass or stop a running process. A resolve pass
 * claims tasks one at a time and creates the order and resolve job only when they are missing. It
 * re-reads the row before and after the command runs, and writes the outcome back through finish.
 * Fields set on the bean in memory reach storage through createOrderSuccess,
 * createResolveJobSuccess, finish and submitSuccess.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.hippo.supports.AnalysisResultJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOperationRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderResponse;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobResponse;
import com.fenvitor.infra.api.hippo.supports.OperationTypeEnum;
import com.fenvitor.infra.api.hippo.supports.SubmitJobRequest;
import com.fenvitor.infra.api.hippo.supports.SubmitJobResult;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.resolve.Command;
import com.fenvitor.infra.resolve.CommandFile;
import com.fenvitor.infra.resolve.ResolveTaskHolder;
import com.fenvitor.infra.resolve.SoftwareUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.web.controller.model.CancelResolveTaskRequest;
import com.fenvitor.web.controller.model.CancelResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.CreateResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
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
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.entity.ResolveTaskBean.Stage;
import com.fenvitor.web.repository.entity.ResolveTaskBean.State;
import com.fenvitor.web.repository.entity.SoftwareBean;
import com.fenvitor.web.service.IResolveTaskService;
import com.fenvitor.web.service.ISoftwareService;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Resolve tasks: a queued task gets a farm order and resolve job, then the command matched to its
 * scene runs the software; the JSON after "Xrender Info:" becomes resolveMsg and the run's output
 * log the resolveFilePath. Submit sends the analysis and job group to the farm and hands the scene
 * (and, in full upload mode, the result's "files") to an upload task with the same id. The running
 * process is registered under the order number, so pause, cancel and delete stop it by that.
 */
@Component
public class ResolveTaskManagerImpl implements IResolveTaskManager {

    private final static Logger log = LoggerFactory.getLogger(ResolveTaskManagerImpl.class);

    @Resource
    private IResolveTaskService resolveTaskService;

    @Resource
    private ISoftwareService softwareService;

    @Resource
    private IUploadManager uploadManager;

    /**
     * Farm API used for orders, resolve jobs, operation records, analysis results and job
     * submission.
     */
    @Resource
    private HippoApi hippoApi;

    /**
     * Gives the task group whose environment map the resolve command runs with.
     */
    @Resource
    private XneoConsoleApi xneoConsoleApi;

    /**
     * Creates one row per entry in the scene list. The returned count is the size of that list as
     * sent, not a count read back from storage. One resolve pass is queued after all rows are
     * written.
     */
    @Override
    public CreateResolveTaskResponse create(CreateResolveTaskRequest request) {
        for (String scene : request.getScenes()) {
            resolveTaskService.create(request, scene);
            log.info("create resolve task of task [{}] for scene {}", request.getTaskId(), scene);
        }
        CreateResolveTaskResponse response = new CreateResolveTaskResponse();
        response.setCount(request.getScenes().size());
        ProcessorHolder.startResolve(this);
        return response;
    }

    @Override
    public void resumeWorkSpace() {
        log.info("resume resolve workspace, running tasks back to queue");
        resolveTaskService.resumeWorkSpace();
    }

    /**
     * One pass: resolves queued tasks one after another (priority order) until none is left. Each
     * create, retry and resume queues another pass on the single RESOLVE thread.
     */
    @Override
    public void resolve() {
        ResolveTaskBean task;
        // findOneForResolve hands out the next task, and the loop ends only when it returns null.
        while ((task = resolveTaskService.findOneForResolve()) != null) {
            resolve(task);
        }
    }

    /**
     * Runs one claimed task. Any exception from run becomes FAILURE with the exception's message.
     * The row is then re-read, so a pause, requeue or delete made while the command ran is not
     * overwritten by the result.
     */
    void resolve(ResolveTaskBean task) {
        log.info("resolve task [{}] start, scene {}", task.getId(), task.getScene());
        // The claimed bean was read before its start time was set, and finish writes it back.
        task.setResolveStartTime(System.currentTimeMillis());
        try {
            run(task);
        } catch (Exception e) {
            log.error("resolve task [{}] error", task.getId(), e);
            task.setState(State.FAILURE);
            task.setResolveMsg(e.getMessage());
        }
        // Example: if the user paused the task during the run, the row is no longer RUNNING, so
        // the output on the bean is dropped and the row keeps its paused state. A cancel instead
        // gets the canceled result code written through finish.
        ResolveTaskBean current = resolveTaskService.findById(task.getId());
        if (current == null || !Objects.equals(current.getState(), State.RUNNING)) {
            // Deleted, paused or requeued meanwhile; only a cancel is written, as such.
            if (current != null && Objects.equals(current.getState(), State.CANCEL)) {
                fail(task, State.CANCEL, ResultCodeEnum.RESOLVE_FAIL_CANCELED);
                resolveTaskService.finish(task);
            }
            log.info("resolve task [{}] stopped", task.getId());
            return;
        }
        // Persists the outcome run left on the bean, whether SUCCESS with the JSON or FAILURE with
        // a message.
        resolveTaskService.finish(task);
        log.info("resolve task [{}] end, state {}", task.getId(), task.getState());
    }

    /**
     * Steps fail fast in a fixed order: command file, command matched to the scene, software path,
     * task group, order, then resolve job. Each failure sets FAILURE with a message and returns
     * without throwing, so resolve still reaches its re-read and finish.
     */
    void run(ResolveTaskBean task) throws IOException {
        CommandFile commandFile = CommandFile.parse();
        if (commandFile == null) {
            fail(task, State.FAILURE, ResultCodeEnum.RESOLVE_FAIL_COMMAND_FILE);
            return;
        }
        Command command = commandFile.match(task.getScene());
        if (command == null) {
            fail(task, State.FAILURE, ResultCodeEnum.RESOLVE_FAIL_COMMAND);
            return;
        }
        String software = softwarePath(task.getSoftwareName());
        if (software == null) {
            fail(task, State.FAILURE, ResultCodeEnum.RESOLVE_FAIL_SOFTWARE);
            return;
        }
        TaskGroupRequest taskGroupRequest = new TaskGroupRequest();
        taskGroupRequest.setTaskId(task.getTaskId());
        taskGroupRequest.setSoftwareType(task.getSoftwareType());
        // A null task group stops the run before any farm order is created.
        TaskGroupResponse taskGroup = xneoConsoleApi.taskGroupWithCache(taskGroupRequest);
        if (taskGroup == null) {
            fail(task, State.FAILURE, ResultCodeEnum.RESOLVE_FAIL_QUERY_JOB_TASK);
            return;
        }
        // A retried task keeps the order and resolve job it already has.
        if (task.getOrderNumber() == null && !createOrder(task)) {
            return;
        }
        if (task.getJobId() == null && !createResolveJob(task)) {
            return;
        }
        // Checked again after the farm calls, which can take time. A task paused or cancelled
        // meanwhile then never starts the software, and resolve sees the changed row and writes
        // nothing for it.
        ResolveTaskBean current = resolveTaskService.findById(task.getId());
        if (current == null || !Objects.equals(current.getState(), State.RUNNING)) {
            return;
        }
        // The log path comes from the order number, so a retried task that keeps its order writes
        // to the same log path.
        Path logPath = PathUtils.resolveFile(task.getOrderNumber());
        Map<String, String> environment = taskGroup.environment();
        // These three entries are handed to command.execute together with the software path and
        // the order number.
        environment.put("scene", task.getScene());
        // The client directory passed on is the parent directory of the command-line path.
        environment.put("XRClientPath", PathUtils.resolveCommandLine().getParent().toString());
        environment.put("logFromPlugin", logPath.toString());
        String content;
        try {
            // content is the text after "Xrender Info:", or null when the output had none.
            content = command.execute(environment, software, task.getOrderNumber());
        } finally {
            // Drops the finished process from the holder.
            ResolveTaskHolder.stop(task.getOrderNumber());
        }
        // Set before the null check, so a failed run still points detail and the failure message
        // at its log.
        task.setResolveFilePath(logPath.toString());
        if (content == null) {
            task.setState(State.FAILURE);
            task.setResolveMsg("no Xrender Info in the output, see " + logPath);
            return;
        }
        // Parsed only to prove the text is JSON. An invalid string throws, and resolve turns that
        // into FAILURE with the parser's message. uploadList later parses the same text again to
        // read its "files".
        StaticObjects.objectMapper.readTree(content);
        task.setState(State.SUCCESS);
        task.setResolveMsg(content);
    }

    /**
     * Asks the farm for an order. On success the order id, number and farm id are stored at once
     * through createOrderSuccess, so a retry skips this step. On refusal the farm's message
     * becomes resolveMsg and false stops run.
     */
    boolean createOrder(ResolveTaskBean task) {
        CreateOrderRequest request = new CreateOrderRequest();
        request.setTaskId(task.getTaskId());
        request.setTaskName(task.getTaskName());
        request.setSoftwareType(task.getSoftwareType());
        request.setResourceId(task.getResourceId());
        request.setGpu(task.getGpu());
        CreateOrderResponse response = hippoApi.createOrder(request);
        if (!response.isResult()) {
            log.error("resolve task [{}] create order failure {}", task.getId(), response.getMessage());
            task.setState(State.FAILURE);
            task.setResolveMsg(response.getMessage());
            return false;
        }
        task.setOrderId(response.getOrderId());
        task.setOrderNumber(response.getNumber());
        task.setFarmId(response.getFarmId());
        resolveTaskService.createOrderSuccess(task);
        return true;
    }

    /**
     * Needs the orderId and farmId left by createOrder. The job id and group id it stores let
     * record and submit work, because both require a group id.
     */
    boolean createResolveJob(ResolveTaskBean task) {
        CreateResolveJobRequest request = new CreateResolveJobRequest();
        request.setOrderId(task.getOrderId());
        request.setFarmId(task.getFarmId());
        request.setTaskId(task.getTaskId());
        request.setTaskName(task.getTaskName());
        request.setName(task.getScene());
        request.setSoftwareId(task.getSoftwareId());
        request.setSoftwareName(task.getSoftwareName());
        request.setSoftwareType(task.getSoftwareType());
        request.setPlugins(task.formatPlugins());
        CreateResolveJobResponse response = hippoApi.createResolveJob(request);
        if (!response.isResult()) {
            log.error("resolve task [{}] create resolve job failure {}", task.getId(), response.getMessage());
            task.setState(State.FAILURE);
            task.setResolveMsg(response.getMessage());
            return false;
        }
        task.setJobId(response.getId());
        task.setGroupId(response.getGroupId());
        resolveTaskService.createResolveJobSuccess(task);
        // The first operation record for a task, since record does nothing until a group id
        // exists.
        record(task, OperationTypeEnum.CREATE_ANALYSIS);
        return true;
    }

    /**
     * The path set for the software name in the software table, else the one the registry gives.
     */
    String softwarePath(String softwareName) {
        SoftwareBean softwareBean = softwareService.findBySoftwareName(softwareName);
        // A table entry with a blank path falls back to the registry lookup.
        if (softwareBean != null && StringUtils.isNotBlank(softwareBean.getSoftwarePath())) {
            return softwareBean.getSoftwarePath();
        }
        try {
            Path path = SoftwareUtils.installPath(softwareName);
            return path == null ? null : path.toString();
        } catch (LinkageError e) {
            // No Windows registry on this system.
            log.warn("look up install path of {} failed: {}", softwareName, e.toString());
            return null;
        }
    }

    /**
     * The message is the code's string form followed directly by its text, with no separator
     * between them.
     */
    static void fail(ResolveTaskBean task, int state, ResultCodeEnum code) {
        task.setState(state);
        task.setResolveMsg(code.stringCode() + code.getMessage());
    }

    /**
     * Skips a missing task or one without a group id, that is, any task whose resolve job was
     * never created.
     */
    void record(ResolveTaskBean task, OperationTypeEnum type) {
        if (task == null || task.getGroupId() == null) {
            return;
        }
        CreateOperationRequest request = new CreateOperationRequest();
        request.setGroupId(task.getGroupId());
        request.setJobId(task.getJobId());
        request.setType(type.value);
        request.setDetail(type.detail);
        hippoApi.addOperationRecord(request);
    }

    /**
     * Stops the process of a task being resolved, which the resolve thread then sees as stopped.
     */
    static void stopProcess(ResolveTaskBean task) {
        // Callers pass the bean read before the service changed the row, so this check sees the
        // stage and state the task had when the request arrived.
        if (Objects.equals(task.getStage(), Stage.RESOLVE) && Objects.equals(task.getState(), State.RUNNING)
                && task.getOrderNumber() != null) {
            log.info("stop resolve process of task [{}] order {}", task.getId(), task.getOrderNumber());
            ResolveTaskHolder.stop(task.getOrderNumber());
        }
    }

    @Override
    public RetryResolveTaskResponse retry(RetryResolveTaskRequest request) {
        // Read before service.retry changes the row, so retryAble judges the old state. The
        // service call runs either way, but the record and a new pass follow only when the old
        // state allowed a retry.
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        resolveTaskService.retry(request.getId());
        if (task != null && task.retryAble()) {
            record(task, OperationTypeEnum.RESTART_ANALYSIS);
            ProcessorHolder.startResolve(this);
        }
        RetryResolveTaskResponse response = new RetryResolveTaskResponse();
        response.setId(request.getId());
        return response;
    }

    @Override
    public PauseResolveTaskResponse pause(PauseResolveTaskRequest request) {
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        // The row is changed before the process is stopped. When command.execute returns, resolve
        // therefore reads a non-RUNNING row and drops the output.
        resolveTaskService.pause(request.getId());
        if (task != null && task.pauseAble()) {
            stopProcess(task);
            record(task, OperationTypeEnum.PAUSE_ANALYSIS);
        }
        PauseResolveTaskResponse response = new PauseResolveTaskResponse();
        response.setId(request.getId());
        return response;
    }

    @Override
    public ResumeResolveTaskResponse resume(ResumeResolveTaskRequest request) {
        // As with retry, resumeAble judges the state read before the service call, and only then
        // is a pass queued.
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        resolveTaskService.resume(request.getId());
        if (task != null && task.resumeAble()) {
            record(task, OperationTypeEnum.RESUME_ANALYSIS);
            ProcessorHolder.startResolve(this);
        }
        ResumeResolveTaskResponse response = new ResumeResolveTaskResponse();
        response.setId(request.getId());
        return response;
    }

    @Override
    public CancelResolveTaskResponse cancel(CancelResolveTaskRequest request) {
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        // Written before the stop, so resolve finds CANCEL on its re-read and records the canceled
        // result code.
        resolveTaskService.cancel(request.getId());
        if (task != null && task.cancelAble()) {
            stopProcess(task);
            record(task, OperationTypeEnum.CANCEL_ANALYSIS);
        }
        CancelResolveTaskResponse response = new CancelResolveTaskResponse();
        response.setId(request.getId());
        return response;
    }

    @Override
    public DeleteResolveTaskResponse delete(DeleteResolveTaskRequest request) {
        // The bean is read before deletion, so the record can still use its group and job ids.
        // record skips it when the id was unknown.
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        if (task != null) {
            stopProcess(task);
        }
        resolveTaskService.delete(request.getId());
        record(task, OperationTypeEnum.DELETE_ANALYSIS_JOB);
        DeleteResolveTaskResponse response = new DeleteResolveTaskResponse();
        response.setId(request.getId());
        return response;
    }

    @Override
    public PriorityResolveTaskResponse priority(PriorityResolveTaskRequest request) {
        resolveTaskService.priority(request);
        // Re-read after the update. A missing task yields null, which record ignores.
        record(resolveTaskService.findById(request.getId()), OperationTypeEnum.ANALYSIS_PRIORITY_ADJUST);
        PriorityResolveTaskResponse response = new PriorityResolveTaskResponse();
        response.setId(request.getId());
        response.setPriority(request.getPriority());
        return response;
    }

    /**
     * Null when the task does not exist.
     */
    @Override
    public DetailResolveTaskResponse detail(DetailResolveTaskRequest request) {
        ResolveTaskBean task = resolveTaskService.findById(request.getId());
        if (task == null) {
            return null;
        }
        DetailResolveTaskResponse response = new DetailResolveTaskResponse();
        // Copies the properties whose names and types match between the bean and the response.
        BeanUtils.copyProperties(task, response);
        return response;
    }

    @Override
    public ListResolveTaskResponse list(ListResolveTaskRequest request) {
        IPage<ResolveTaskBean> page = resolveTaskService.pageList(request);
        ListResolveTaskResponse response = new ListResolveTaskResponse();
        // Page and page size are echoed from the request, while the total and records come from
        // the query.
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setList(page.getRecords());
        return response;
    }

    /**
     * Only a resolved task (stage 1, state 5) is submitted: the model goes to its resolve job, the
     * options to its job group, then an upload task of the same id takes the files and the task
     * moves to the upload stage.
     */
    @Override
    public SubmitResolveTaskResponse submit(SubmitResolveTaskRequest request) {
        String id = request.getId();
        ResolveTaskBean task = resolveTaskService.findById(id);
        if (task == null) {
            throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_TASK_NOT_FOUND, id);
        }
        // A null group id means no resolve job exists, so there is nothing on the farm to submit
        // to.
        if (!Objects.equals(task.getStage(), Stage.RESOLVE) || !Objects.equals(task.getState(), State.SUCCESS)
                || task.getGroupId() == null) {
            log.info("submit resolve task [{}] refused, stage {} state {}", id, task.getStage(), task.getState());
            throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_SUBMIT, id);
        }
        AnalysisResultJobRequest analysisRequest = new AnalysisResultJobRequest();
        analysisRequest.setId(task.getJobId());
        analysisRequest.setGroupId(task.getGroupId());
        analysisRequest.setModel(request.getModel());
        hippoApi.analysisResult(analysisRequest);
        record(task, OperationTypeEnum.UPDATE_ANALYSIS);

        SubmitJobRequest submitJobRequest = new SubmitJobRequest();
        submitJobRequest.setId(task.getGroupId());
        submitJobRequest.setPauseAfterUpload(request.getPauseAfterUpload());
        submitJobRequest.setBlockType(request.getBlockType());
        submitJobRequest.setBlockCount(request.getBlockCount());
        submitJobRequest.setUploadMode(request.getUploadMode());
        submitJobRequest.setKeyFramesStrategy(request.getKeyFramesStrategy());
        SubmitJobResult submitJobResult = hippoApi.submitJob(submitJobRequest);
        // A failed submit throws after the analysis update was already sent and recorded.
        // submitSuccess has not run, so the task stays at resolve stage with SUCCESS and can be
        // submitted again.
        if (!submitJobResult.isResult()) {
            log.error("submit resolve task [{}] failure {}", id, submitJobResult.getMessage());
            throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_SUBMIT, submitJobResult.getMessage());
        }
        record(task, OperationTypeEnum.SUBMIT_JOB);

        CreateUploadTaskRequest uploadRequest = new CreateUploadTaskRequest();
        // The upload task shares the resolve task's id.
        uploadRequest.setId(id);
        // The name is the last path segment of the scene, for either separator; for example
        // "D:\proj\shot01.max" gives "shot01.max".
        uploadRequest.setName(FilenameUtils.getName(task.getScene()));
        // The target is the path of the list file, not the file names themselves.
        uploadRequest.setTarget(uploadList(task, request.getUploadMode()).toString());
        uploadRequest.setFarm(task.getFarmId());
        uploadRequest.setUser(GlobalConfig.currentUserId);
        CreateUploadTaskResponse uploadResponse = uploadManager.create(uploadRequest);
        // Only an upload task created in FAILURE state fails the submit here.
        if (Objects.equals(uploadResponse.getState(), UploadTaskState.FAILURE)) {
            throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, id);
        }
        // Called last, so any earlier throw leaves the task at resolve stage.
        resolveTaskService.submitSuccess(task);
        log.info("submit resolve task [{}] success, order {} group {}", id, task.getOrderNumber(), task.getGroupId());

        SubmitResolveTaskResponse response = new SubmitResolveTaskResponse();
        response.setId(id);
        response.setOrderNumber(task.getOrderNumber());
        response.setJobId(task.getJobId());
        response.setGroupId(task.getGroupId());
        return response;
    }

    /**
     * Writes the list file the upload scan reads: the scene, plus the result's "files" unless only
     * the main file is uploaded (uploadMode 1).
     */
    Path uploadList(ResolveTaskBean task, Integer uploadMode) {
        // Insertion order keeps the scene on the first line, and the set drops repeats, so a scene
        // that is also listed in "files" is written once.
        Set<String> files = new LinkedHashSet<>();
        files.add(task.getScene());
        try {
            // A null uploadMode is not 1, so the files are included.
            if (!Objects.equals(uploadMode, 1)) {
                // Example: resolveMsg {"files":["a.png","b.png"]} gives the lines scene, a.png and
                // b.png. A missing "files" key yields a missing node that iterates nothing.
                for (JsonNode file : StaticObjects.objectMapper.readTree(task.getResolveMsg()).path("files")) {
                    files.add(file.asText());
                }
            }
            // The list file is named from the order number, next to the run's log.
            Path path = PathUtils.resolveFiles(task.getOrderNumber());
            // Writes one line per entry in UTF-8, creating the file or truncating an existing one.
            Files.write(path, files, StandardCharsets.UTF_8);
            return path;
        } catch (IOException e) {
            log.error("write upload list of resolve task [{}] error", task.getId(), e);
            throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, task.getId());
        }
    }
}
