package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFileRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.processor.ActiveDownloadProcessor;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.ProcessUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.TransporterSelector.TransporterInfo;
import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileResponse;
import com.fenvitor.web.controller.model.DownloadResultFileModel;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskResponse;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultResponse;
import com.fenvitor.web.controller.model.PreviewNamesRequest;
import com.fenvitor.web.controller.model.PreviewNamesResponse;
import com.fenvitor.web.controller.model.PreviewThumbnailRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.util.FrameUtil;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Result-file downloads of render jobs. A task is scanned once (stage 1) and its files are then
 * claimed one at a time by the ActiveDownloadProcessor threads through findByBigPriority (stage 4).
 * syncState rolls the file states up into the task state every few seconds.
 */
@Component
public class DownloadManagerImpl implements IDownloadManager {

    private final static Logger log = LoggerFactory.getLogger(DownloadManagerImpl.class);

    /**
     * Trailing digits of a file's base name are its frame number: "beauty.0012.exr" is frame 12.
     */
    private static final Pattern FRAME_PATTERN = Pattern.compile("(\\d+)$");

    @Resource
    private IDownloadTaskService iDownloadTaskService;

    @Resource
    private IDownloadFileService iDownloadFileService;

    @Resource
    private HippoApi hippoApi;

    @Resource
    private TransporterApi transporterApi;

    @Resource
    private TransporterSelector transporterSelector;

    @Resource
    private NetDiskManagerImpl netDiskManager;

    @Override
    public DownloadJobResultFileResponse download(DownloadJobResultFileRequest request) {
        request.verify();
        // Without a farm the job's own farm is taken from the mission detail.
        if (request.getFarmId() == null) {
            MissionDetail missionDetail = hippoApi.missionDetail(request.getId());
            request.setFarmId(Integer.valueOf(missionDetail.getFarmId()));
        }
        DownloadTaskBean task = iDownloadTaskService.create(request);
        log.info("create download task [{}] for job {} into {}", task.getId(), task.getJobId(), task.getRoot());
        ProcessorHolder.scan(task, this);
        DownloadJobResultFileResponse response = new DownloadJobResultFileResponse();
        response.setId(task.getId());
        return response;
    }

    @Override
    public IDownloadFileService downloadFileService() {
        return iDownloadFileService;
    }

    @Override
    public void scan(String id, Long startTime) {
        iDownloadTaskService.scan(id, startTime);
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel walkModel) {
        iDownloadTaskService.scanSuccess(id, startTime, walkModel);
    }

    @Override
    public void scanFailure(String id, String error) {
        try {
            iDownloadTaskService.scanFailure(id, error);
        } catch (Exception e) {
            log.error("update task [{}] to scan Failure error", id, e);
        }
    }

    @Override
    public void pause(PauseDownloadResultTaskRequest request) {
        // The flag stops the running transfers first; their files then fall back to 102.
        for (String id : request.getIds()) {
            ProcessorHolder.stop(id);
        }
        iDownloadTaskService.pause(request);
    }

    @Override
    public void resume(ResumeDownloadResultTaskRequest request) {
        iDownloadTaskService.resume(request);
        for (String id : request.getIds()) {
            ProcessorHolder.resume(id);
            DownloadTaskBean task = iDownloadTaskService.getById(id);
            if (task != null && Objects.equals(task.getState(), 1)) {
                resume(task, true);
            }
        }
    }

    /**
     * Stage 1 scans again. Stage 4 puts the unfinished files back in the queue (paused ones too
     * when the user resumes). With nothing left to queue the task is marked running, so syncState
     * settles it.
     */
    void resume(DownloadTaskBean task, boolean byUser) {
        if (Objects.equals(task.getStage(), 1)) {
            ProcessorHolder.scan(task, this);
        } else if (Objects.equals(task.getStage(), 4)) {
            boolean resumed = iDownloadFileService.resumeWorkspace(task.getId(), byUser);
            log.info("task [{}] resume workspace result {}", task.getId(), resumed);
            if (resumed) {
                ActiveDownloadProcessor.triggerAll();
            } else {
                iDownloadTaskService.downloading(task);
            }
        }
    }

    @Override
    public void priority(PriorityDownloadResultTaskRequest request) {
        iDownloadTaskService.priority(request);
    }

    @Override
    public void delete(DeleteDownloadResultTaskRequest request) {
        // Files already on disk stay; the task and its file rows are removed.
        for (String id : request.getIds()) {
            ProcessorHolder.stop(id);
            DownloadProgressListenerHolder.remove(id);
            iDownloadFileService.deleteByTaskId(id);
            iDownloadTaskService.removeById(id);
        }
    }

    @Override
    public void archive(DownloadTaskBean downloadTaskBean) {
        String taskId = downloadTaskBean.getId();
        log.info("archive download task [{}]", taskId);
        ProcessorHolder.remove(taskId);
        DownloadProgressListenerHolder.remove(taskId);
        iDownloadFileService.archive(taskId);
        iDownloadTaskService.removeById(taskId);
    }

    @Override
    public void finish(DownloadTaskBean downloadTaskBean) {
        iDownloadTaskService.finish(downloadTaskBean);
    }

    @Override
    public ListDownloadResultTaskResponse list(ListDownloadResultTaskRequest request) {
        IPage<DownloadTaskBean> page = iDownloadTaskService.list(request);
        ListDownloadResultTaskResponse response = new ListDownloadResultTaskResponse();
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setList(page.getRecords().stream().map(this::transfer).collect(Collectors.toList()));
        return response;
    }

    DownloadResultFileModel transfer(DownloadTaskBean task) {
        DownloadResultFileModel model = new DownloadResultFileModel();
        model.setId(task.getId());
        model.setJobId(task.getJobId());
        model.setOrder(task.getNumber());
        model.setName(task.getName());
        model.setTaskGroupName(task.getTaskGroupName());
        model.setPriority(task.getPriority());
        // Task states 1-6 show as the 310-315 codes the file rows use.
        int state = DownloadResultFileUtils.transferState(task.getState());
        model.setState(state);
        model.setStateText(MessageSourceUtils.getMessage(DownloadFileState.CODE_PREFIX + state));
        if (task.isFailure()) {
            model.setError(-1);
            model.setErrorText(task.getRemark());
        } else {
            model.setError(0);
            model.setErrorText("");
        }
        int count = task.getCount() == null ? 0 : task.getCount();
        int totalCount = task.getTotalCount() == null ? 0 : task.getTotalCount();
        model.setCompleteNumber(count);
        model.setTotalNumber(totalCount);
        model.setCompleteSize(task.getSize());
        model.setTotalSize(task.getTotalSize());
        model.setFileCount(count + "/" + totalCount);
        model.setProgress(UploadManagerImpl.sizeProgress(
                task.isRunning() ? DownloadProgressListenerHolder.totalSpeed(task.getId()) : "-",
                task.getSize(), task.getTotalSize(), task.isSuccess()));
        return model;
    }

    @Override
    public List<DownloadTaskBean> listForResume() {
        return iDownloadTaskService.listForResume();
    }

    @Override
    public void resumeWorkspace() {
        for (DownloadTaskBean task : listForResume()) {
            try {
                resume(task, false);
            } catch (Exception e) {
                log.error("resume download task [{}] error", task.getId(), e);
            }
        }
    }

    @Override
    public void updateProgress(DownloadTaskBean downloadTaskBean) {
        iDownloadTaskService.updateProgress(downloadTaskBean);
    }

    @Override
    public List<PreviewDownloadResultResponse> preview(PreviewDownloadResultRequest request) {
        DownloadTaskBean task = iDownloadTaskService.getById(request.getTaskId());
        if (task == null) {
            return Collections.emptyList();
        }
        Set<Integer> frames = StringUtils.isBlank(request.getFrames()) ? null : FrameUtil.enumFrames(request.getFrames());
        Map<Long, Path> roots = new HashMap<>();
        List<PreviewDownloadResultResponse> list = new ArrayList<>();
        for (DownloadFileBean file : downloadedFiles(task.getId())) {
            Integer frame = frame(file.getName());
            if (frames != null && (frame == null || !frames.contains(frame))) {
                continue;
            }
            PreviewDownloadResultResponse response = new PreviewDownloadResultResponse();
            response.setId(file.getId());
            response.setName(file.getName());
            response.setPath(localPath(task, file, roots).toString());
            response.setFrame(frame);
            response.setSize(file.getSize());
            response.setType(file.getType());
            list.add(response);
        }
        list.sort(Comparator.comparing(PreviewDownloadResultResponse::getFrame, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PreviewDownloadResultResponse::getName));
        return list;
    }

    @Override
    public ResponseEntity<InputStreamResource> previewThumbnail(PreviewThumbnailRequest request) {
        DownloadFileBean file = iDownloadFileService.findById(request.getId());
        // Only a downloaded file of the named task is served, never a path from the request.
        if (file == null || !Objects.equals(file.getTaskId(), request.getTaskId()) || !Objects.equals(file.getState(), 200)) {
            return ResponseEntity.notFound().build();
        }
        DownloadTaskBean task = iDownloadTaskService.getById(file.getTaskId());
        if (task == null) {
            return ResponseEntity.notFound().build();
        }
        Path path = localPath(task, file, new HashMap<>());
        if (!Files.isRegularFile(path)) {
            return ResponseEntity.notFound().build();
        }
        try {
            MediaType mediaType = MediaTypeFactory.getMediaType(path.getFileName().toString())
                    .orElse(MediaType.APPLICATION_OCTET_STREAM);
            return ResponseEntity.ok()
                    .contentType(mediaType)
                    .contentLength(Files.size(path))
                    .body(new InputStreamResource(Files.newInputStream(path)));
        } catch (IOException e) {
            log.error("preview thumbnail {} error", path, e);
            return ResponseEntity.internalServerError().build();
        }
    }

    @Override
    public PreviewNamesResponse previewNames(PreviewNamesRequest request) {
        PreviewNamesResponse response = new PreviewNamesResponse();
        Set<Integer> frames = StringUtils.isBlank(request.getFrames()) ? null : FrameUtil.enumFrames(request.getFrames());
        Map<Integer, String> names = new HashMap<>();
        List<String> noFrame = new ArrayList<>();
        for (DownloadFileBean file : downloadedFiles(request.getTaskId())) {
            Integer frame = frame(file.getName());
            if (frame == null) {
                if (frames == null) {
                    noFrame.add(file.getName());
                }
            } else if (frames == null || frames.contains(frame)) {
                names.putIfAbsent(frame, file.getName());
            }
        }
        List<String> list = names.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        Collections.sort(noFrame);
        list.addAll(noFrame);
        response.setNames(list);
        // The downloaded frames in short form, e.g. "1-10,12".
        response.setFrames(names.isEmpty() ? "" : FrameUtil.forShort(names.keySet()));
        return response;
    }

    /**
     * The downloaded (state 200) rows of a task, lowest id first.
     */
    List<DownloadFileBean> downloadedFiles(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId).eq("state", 200).orderByAsc("id");
        return iDownloadFileService.list(queryWrapper);
    }

    /**
     * Resolves the local file the same way the download did. The folder of each job group is
     * resolved once and kept in roots, because resolving it asks the platform and the desktop
     * client; the file path is then joined to it and must stay inside it.
     */
    Path localPath(DownloadTaskBean task, DownloadFileBean file, Map<Long, Path> roots) {
        Path root = roots.computeIfAbsent(file.getJobGroupId(),
                groupId -> DownloadResultFileUtils.downloadPath(task.getRoot(), "", groupId));
        Path path = Paths.get(root.toString(), file.getPath());
        if (!path.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("download path is outside the download root: " + file.getPath());
        }
        return path;
    }

    static Integer frame(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Matcher matcher = FRAME_PATTERN.matcher(FileNameUtils.baseName(name));
        if (!matcher.find()) {
            return null;
        }
        try {
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Takes the highest-priority queued or running task that still has a file in state 100, claims
     * the task (state 3) and the file (state 101). Synchronized so two download threads never get
     * the same file.
     */
    @Override
    public synchronized ActiveDownloadProcessor.ActiveDownloadMode findByBigPriority() {
        for (DownloadTaskBean task : iDownloadTaskService.findByPriority()) {
            DownloadFileBean file = iDownloadFileService.findDownloadByTaskId(task.getId());
            if (file == null) {
                continue;
            }
            // A task paused since the query is not claimed.
            if (!iDownloadTaskService.downloading(task)) {
                continue;
            }
            task.setState(3);
            file.setState(101);
            iDownloadFileService.updateState(file);
            ActiveDownloadProcessor.ActiveDownloadMode mode = new ActiveDownloadProcessor.ActiveDownloadMode();
            mode.setTaskBean(task);
            mode.setFileBean(file);
            return mode;
        }
        return null;
    }

    /**
     * Rolls file states up into each running task: 100/101 queued, 102 paused, 103 downloading,
     * 200 done, anything else failed. A task ends as 5 when every file is done, 6 when some failed
     * and 2 when some were paused; then the tasks ended three days ago are archived.
     */
    @Override
    public void syncState() {
        for (DownloadTaskBean task : iDownloadTaskService.listForSyncState()) {
            try {
                syncTaskState(task);
            } catch (Exception e) {
                log.error("sync download task [{}] state error", task.getId(), e);
            }
        }
        for (DownloadTaskBean task : iDownloadTaskService.archive()) {
            try {
                archive(task);
            } catch (Exception e) {
                log.error("archive download task [{}] error", task.getId(), e);
            }
        }
    }

    void syncTaskState(DownloadTaskBean task) {
        String taskId = task.getId();
        List<FileStateClassify> classifies = iDownloadFileService.listForStateClassify(taskId);
        long totalSize = 0;
        int totalCount = 0;
        int active = 0;
        int paused = 0;
        int failure = 0;
        for (FileStateClassify classify : classifies) {
            Integer state = classify.getState();
            if (Objects.equals(state, 100) || Objects.equals(state, 101) || Objects.equals(state, 103)) {
                active += classify.getTotalCount();
            } else if (Objects.equals(state, 102)) {
                paused += classify.getTotalCount();
            } else if (Objects.equals(state, 200)) {
                totalSize += classify.getTotalSize();
                totalCount += classify.getTotalCount();
            } else {
                failure += classify.getTotalCount();
            }
        }
        task.setSize(totalSize);
        task.setCount(totalCount);
        if (active > 0) {
            iDownloadTaskService.updateRunningProgress(task);
            return;
        }
        if (paused > 0) {
            task.setState(2);
        } else if (failure > 0) {
            task.setState(6);
        } else if (totalCount > 0) {
            task.setState(5);
        } else {
            return;
        }
        task.setDownloadEndTime(System.currentTimeMillis());
        iDownloadTaskService.updateTerminatedProgress(task);
        log.info("download task [{}] end with state {}, {} files {} bytes", taskId, task.getState(), totalCount, totalSize);
        ProcessorHolder.remove(taskId);
        DownloadProgressListenerHolder.remove(taskId);
        // The done files whose single downloaded call failed are reported in one batch.
        netDiskManager.resultFilesDownloaded(task.getFarm(), taskId, iDownloadFileService.findNotDownloadedByTaskId(taskId));
    }

    @Override
    public DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto) {
        return iDownloadTaskService.findByJobIdAndAuto(jobId, auto);
    }

    @Override
    public void updateSubJobId(DownloadTaskBean downloadTaskBean) {
        iDownloadTaskService.updateSubJobId(downloadTaskBean);
    }

    /**
     * Both callers pass the final path third and the path the file was downloaded to fourth. Only
     * a result task is unpacked; a net-disk file replaces an existing one.
     */
    @Override
    public void extract(NetDiskTaskBean netDiskTaskBean, DownloadFileBean downloadFileBean, Path target, final Path downloaded) {
        try {
            if (!(netDiskTaskBean.isResultTask() && unpack(downloaded, target))) {
                place(downloaded, target, 1);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unpacks a compressed result, or moves the download to its final name by the task's
     * duplicate-name policy (1 overwrite, 2 rename, 3 keep the existing file). With modified-time
     * policy 2 the file keeps the time the result was made.
     */
    @Override
    public void extract(DownloadTaskBean downloadTaskBean, DownloadFileBean downloadFileBean, Path target, final Path downloaded) {
        try {
            if (unpack(downloaded, target)) {
                return;
            }
            Path placed = place(downloaded, target, downloadTaskBean.getDuplicateFileNamePolicy());
            if (!placed.equals(target)) {
                // a renamed file keeps its saved name in the row, so that the preview serves it
                String path = Paths.get(iDownloadFileService.findById(downloadFileBean.getId()).getPath())
                        .resolveSibling(placed.getFileName().toString()).toString();
                iDownloadFileService.update(new UpdateWrapper<DownloadFileBean>().set("path", path).eq("id", downloadFileBean.getId()));
            }
            if (Objects.equals(downloadTaskBean.getModifiedTimePolicy(), 2) && downloadFileBean.getCreateTime() != null
                    && Files.exists(placed)) {
                Files.setLastModifiedTime(placed, FileTime.fromMillis(downloadFileBean.getCreateTime()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * With compression on, a .7z or .zip result is unpacked by 7-Zip next to its target. The
     * archive is then deleted, or kept under its final name when clearResultZipFile is off.
     * Returns false for anything not unpacked here.
     */
    boolean unpack(Path downloaded, Path target) throws IOException {
        String name = target.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!GlobalConfig.isCompress() || !(name.endsWith(".7z") || name.endsWith(".zip"))) {
            return false;
        }
        Path dir = target.getParent();
        Files.createDirectories(dir);
        String[] commandLine = {PathUtils.sevenZipExe(), "x", downloaded.toString(), "-o" + dir, "-y"};
        if (ProcessUtils.exec(commandLine) != 0) {
            throw new IOException("extract result file failed: " + target);
        }
        if (GlobalConfig.clearResultZipFile) {
            Files.deleteIfExists(downloaded);
        } else {
            Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    Path place(Path downloaded, Path target, Integer duplicateFileNamePolicy) throws IOException {
        Path dest = target;
        if (Files.exists(target)) {
            if (Objects.equals(duplicateFileNamePolicy, 3)) {
                log.info("result file [{}] exists, keep it", target);
                Files.deleteIfExists(downloaded);
                return target;
            }
            if (Objects.equals(duplicateFileNamePolicy, 2)) {
                dest = FileNameUtils.generateUniqueName(target.toString());
            }
        }
        Files.move(downloaded, dest, StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    /**
     * The first parameter is the farm id (callers pass taskBean.getFarm()). Tells the farm's
     * transporter the file was downloaded, then flags the row; a failure is only logged and the
     * row is retried by syncState when the task ends.
     */
    @Override
    public void downloaded(Integer farmId, DownloadFileBean downloadFileBean) {
        try {
            TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            DownloadedResultFileRequest request = new DownloadedResultFileRequest();
            request.setId(downloadFileBean.getRemoteId());
            transporterApi.downloaded(transporterInfo.getEndpoint(), transporterInfo.getJWTToken(), request);
            iDownloadFileService.batchUpdateDownloaded(downloadFileBean.getTaskId(), List.of(downloadFileBean.getId()));
        } catch (Exception e) {
            log.error("mark result file {} downloaded error", downloadFileBean.getId(), e);
        }
    }

    /**
     * The argument is the task id (the controller's path variable).
     */
    @Override
    public List<FindSonResponse> downloadFiles(String taskId) {
        DownloadTaskBean task = iDownloadTaskService.getById(taskId);
        if (task == null) {
            return Collections.emptyList();
        }
        // The net-disk rows, except that a row names its task and a done file counts as complete.
        List<FindSonResponse> list = netDiskManager.transferDownloadFiles(iDownloadFileService.downloadFiles(taskId, task.isSuccess()));
        for (FindSonResponse item : list) {
            item.setParentId(taskId);
            if (Objects.equals(item.getState(), 314)) {
                item.setCompleteSize(item.getTotalSize());
            }
        }
        return list;
    }
}
