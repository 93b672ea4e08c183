/*
 * Stores upload-task rows and moves them through numeric stage and state columns, using
 * MyBatis-Plus query and update wrappers against the "main" data source. create inserts a row at
 * stage 1, state 1. The scan methods then move it to stage 4 on success or to state 6 on failure,
 * and startUpload, pause, resume, cancel, finish and archive change it after that. cancel, pause
 * and resume only match rows in an expected prior stage and state, and their boolean result says
 * whether any row changed. The pickers sort by priority descending, then creation time ascending,
 * which top uses by writing the current epoch millis as priority. pause and resume push a progress
 * code to the XneoApi, and uploadPlan sends a per-range file-count plan to the transporter chosen
 * for the farm.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanRequest;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.repository.mapper.UploadTaskMapper;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * <p>
 * 上传任务 服务实现类
 * </p>
 *
 */
@Service
@DS("main")
public class UploadTaskServiceImpl extends ServiceImpl<UploadTaskMapper, UploadTaskBean> implements IUploadTaskService {
    private static final Logger log = LoggerFactory.getLogger(UploadTaskServiceImpl.class);

    /**
     * Used directly for insert, selectById, selectList and deletes; the other reads and updates go
     * through the inherited ServiceImpl helpers.
     */
    @Resource
    private UploadTaskMapper uploadTaskMapper;

    @Resource
    private XneoApi xneoApi;

    @Resource
    private TransporterSelector transporterSelector;

    @Resource
    private TransporterApi transporterApi;

    /**
     * Builds a row at stage 1, state 1 with zeroed counters and times, priority 50, and an
     * archive_time of Long.MAX_VALUE so the archive sweep skips it until cancel sets a real time.
     * If the insert hits a SQLite primary-key violation, the existing row is returned instead, so
     * a repeated request with the same id gets no second row; any other failure is rethrown.
     */
    @Override
    public UploadTaskBean create(CreateUploadTaskRequest request) {
        UploadTaskBean bean = new UploadTaskBean();
        bean.setId(request.getId());
        bean.setName(request.getName());
        bean.setRemark("");
        bean.setCount(0);
        bean.setTotalCount(0);
        bean.setSize(0L);
        bean.setTotalSize(0L);
        // Hash algorithm 2 when the global MD5 check flag is on, otherwise 1.
        bean.setHashAlgorithm(GlobalConfig.MD5Check.get() ? 2 : 1);
        bean.setStage(1);
        bean.setState(1);
        bean.setTarget(request.getTarget());
        bean.setPriority(50L);
        bean.setCreateTime(System.currentTimeMillis());
        bean.setScanStartTime(0L);
        bean.setScanEndTime(0L);
        bean.setUploadStartTime(0L);
        bean.setUploadEndTime(0L);
        bean.setArchiveTime(Long.MAX_VALUE);
        bean.setFarm(request.getFarm());
        bean.setUser(request.getUser());
        try {
            uploadTaskMapper.insert(bean);
            return bean;
        } catch (Exception e) {
            // Spring wraps the driver error, so the SQLite result code is read from the cause;
            // anything else falls through to the rethrow.
            if (e instanceof UncategorizedSQLException) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLiteException sqLiteException) {
                    int resultCode = sqLiteException.getResultCode().code;
                    if (resultCode == SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY.code) {
                        // 重复 id
                        bean = uploadTaskMapper.selectById(bean.getId());
                        // Marked IDEMPOTENT only on the returned object; the stored row keeps its
                        // real state.
                        bean.setState(UploadTaskState.IDEMPOTENT);
                        return bean;
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public List<UploadTaskBean> listWithSort() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        // Higher priority first, with ties broken by the oldest create_time, the same order the
        // upload pickers use.
        queryWrapper.orderByDesc("priority").orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public List<UploadTaskBean> listForResume(String userId) {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        // States 1 and 3 for the given user, at any stage.
        queryWrapper.in("state", 1, 3).eq("user", userId).orderByDesc("priority").orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public UploadTaskBean firstWaitUploadWithSort() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        // Oldest of the highest-priority tasks at stage 4 in state 1 or 3; "limit 1" is appended
        // as raw SQL, so getOne sees at most one row, or returns null when none match.
        queryWrapper.in("state", 1, 3)
                .eq("stage", 4)
                .orderByDesc("priority")
                .orderByAsc("create_time")
                .last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public UploadTaskBean firstWaitUploadWithSort(String currentTaskId) {
        // With no current task, this falls back to the plain first-in-order pick.
        if (null == currentTaskId) {
            return firstWaitUploadWithSort();
        }
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("state", 1, 3)
                .eq("stage", 4)
                .orderByDesc("priority")
                .orderByAsc("create_time");
        List<UploadTaskBean> uploadTaskBeans = uploadTaskMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(uploadTaskBeans)) {
            return null;
        }
        // The list is non-empty here, so the orElse default is not reached.
        Long maxPriority = uploadTaskBeans.stream().map(UploadTaskBean::getPriority).max(Long::compareTo).orElse(100L);
        // 最大优先级的队列
        uploadTaskBeans = uploadTaskBeans.stream().filter(uploadTaskBean -> Objects.equals(uploadTaskBean.getPriority(), maxPriority))
                .collect(Collectors.toList());
        // 优先级最大的队列中找到与当前传输中相同的。
        for (UploadTaskBean uploadTaskBean : uploadTaskBeans) {
            // Keeps the task already in transfer when it ties for top priority, so it is not
            // swapped for an older task of equal priority. Example: with priorities [50, 50, 20]
            // and the current id on the second 50, that task is returned, not the first; with no
            // match, the earliest-created top task is returned.
            if (Objects.equals(currentTaskId, uploadTaskBean.getId())) {
                return uploadTaskBean;
            }
        }
        // 找不到则将优先级最大的队列中，创建时间最早的结果返回。
        return uploadTaskBeans.get(0);
    }

    @Override
    public boolean top(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // The current epoch millis is far above the default 50, and a later call writes a larger
        // value, so the most recently topped task sorts first.
        updateWrapper.set("priority", System.currentTimeMillis()).eq("id", id);
        boolean update = update(updateWrapper);
        log.info("top Upload Task [{}] result:[{}]", id, update);
        return update;
    }

    @Override
    public void createFailure(String id, String error) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Sets state 6, the error as remark, and analysis_end_time; stage is left unchanged.
        updateWrapper
                .set("state", 6)
                .set("remark", error)
                .set("analysis_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }


    @Override
    public void scan(String id, Long startTime) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Stage 1, state 3 and the scan start time; counts are untouched.
        updateWrapper.set("stage", 1)
                .set("state", 3)
                .set("scan_start_time", startTime)
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void scanSuccess(String id, Long startTime, UploadFileWalkModel model) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Moves the task to stage 4 in state 1, the condition the upload pickers query, and
        // records the scanned totals.
        updateWrapper.set("stage", 4)
                .set("state", 1)
                .set("total_count", model.getTotalCount())
                .set("total_size", model.getTotalSize())
                .set("scan_start_time", startTime)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void scanFailure(String id, String error) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Stays at stage 1 in state 6 and leaves total_count as stored, so resume only promotes it
        // to stage 4 if that count is already above 0.
        updateWrapper.set("stage", 1)
                .set("state", 6)
                .set("remark", error)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void scanFailure(String id, String error, UploadFileWalkModel model) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Also stores the totals counted before the failure, which lets resume move the task
        // straight to stage 4 when total_count is above 0.
        updateWrapper.set("stage", 1)
                .set("state", 6)
                .set("total_count", model.getTotalCount())
                .set("total_size", model.getTotalSize())
                .set("remark", error)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void startUpload(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Has no prior-state condition: any task with this id moves to stage 4, state 3.
        updateWrapper.set("stage", 4).set("state", 3).eq("id", id);
        update(updateWrapper);

        // 仅在首次开始上传时记录开始时间
        updateWrapper = new UpdateWrapper<>();
        // The extra upload_start_time = 0 condition makes this a no-op on later restarts, so the
        // first start time is kept.
        updateWrapper.set("upload_start_time", System.currentTimeMillis()).eq("id", id).eq("upload_start_time", 0L);
        update(updateWrapper);
    }

    @Override
    public boolean cancel(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Only stage 4 tasks in state 1, 2 or 3 become state 4. archive_time is set 30 minutes
        // (1,800,000 ms) ahead, so the first archive sweep after that delay deletes the row.
        updateWrapper.set("state", 4)
                .set("archive_time", System.currentTimeMillis() + (30 * 60 * 1000))
                .eq("id", id)
                .eq("stage", 4)
                .in("state", 1, 2, 3);
        boolean update = update(updateWrapper);
        log.info("cancel Upload Task [{}] result:[{}]", id, update);
        return update;
    }

    @Override
    public boolean pause(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Only stage 4 tasks in state 1 or 3 are paused. The row is then reread and its current
        // counts sent with code 302, whether or not the update matched.
        updateWrapper.set("state", 2)
                .eq("id", id)
                .eq("stage", 4)
                .in("state", 1, 3);
        boolean update = update(updateWrapper);
        log.info("pause Upload Task [{}] result:[{}]", id, update);
        // 灵犀实时同步状态
        UploadTaskBean uploadTaskBean = getById(id);
        if (uploadTaskBean != null) {
            xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), 302, uploadTaskBean.getCount(), uploadTaskBean.getTotalCount());
        }
        return update;
    }

    @Override
    public List<String> pausedIds() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        // Selects only the id column, so other fields on the fetched beans are null.
        queryWrapper.select("id").eq("state", 2).eq("stage", 4);
        return list(queryWrapper).stream().map(UploadTaskBean::getId).collect(Collectors.toList());
    }

    @Override
    public List<UploadTaskBean> notTerminated() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        // States 1, 2, 3 and 6 at stage 4, oldest first; rows set to state 4 by cancel are left
        // out.
        queryWrapper.in("state", 1, 3, 2, 6)
                .eq("stage", 4)
                .orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public boolean resume(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // First tries stage 4 tasks in state 2 or 6. If none matches, it falls back to a stage 1,
        // state 6 task that has counted files. Either way, the row is reread and reported with
        // code 300.
        updateWrapper.set("state", 1).eq("id", id).eq("stage", 4).in("state", 2, 6);
        boolean update = update(updateWrapper);
        if (!update) {
            // 扫描阶段失败但已统计到文件的任务，直接转入上传阶段
            updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", 1)
                    .set("stage", 4)
                    .eq("id", id)
                    .eq("stage", 1)
                    .eq("state", 6)
                    .gt("total_count", 0);
            update = update(updateWrapper);
        }

        log.info("resume Upload Task [{}] result:[{}]", id, update);
        // 灵犀实时同步状态
        UploadTaskBean uploadTaskBean = getById(id);
        xneoApi.updateProgress(uploadTaskBean.getUser(), uploadTaskBean.getId(), 300, uploadTaskBean.getCount(), uploadTaskBean.getTotalCount());
        return update;
    }

    @Override
    public void updateProgress(UploadTaskBean uploadTaskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Writes only count and size from the given bean; its other fields are ignored.
        updateWrapper.set("count", uploadTaskBean.getCount())
                .set("size", uploadTaskBean.getSize())
                .eq("id", uploadTaskBean.getId());
        update(updateWrapper);

    }

    @Override
    public void finish(UploadTaskBean uploadTaskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // The caller supplies the final state and end time; no prior-state condition is applied.
        updateWrapper.set("state", uploadTaskBean.getState())
                .set("upload_end_time", uploadTaskBean.getUploadEndTime())
                .eq("id", uploadTaskBean.getId());
        update(updateWrapper);
    }

    @Override
    public void archive(UploadTaskBean uploadTaskBean) {
        archive(uploadTaskBean.getId());
    }

    @Override
    public void archive(String taskId) {
        // Deletes the given task, then removes every row whose archive_time has passed. Rows still
        // holding Long.MAX_VALUE from create never match.
        uploadTaskMapper.deleteById(taskId);
        long currentTimeMillis = System.currentTimeMillis();
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.le("archive_time", currentTimeMillis);
        uploadTaskMapper.delete(queryWrapper);
    }

    @Override
    public void uploadPlan(UploadFileWalkModel model, Integer farmId, Integer type) {
        try {
            // Endpoint and JWT come from the transporter chosen for the farm. Any failure here or
            // in the remote call is logged and swallowed, so callers never see it.
            TransporterSelector.TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            ResourcePlanRequest resourcePlanRequest = new ResourcePlanRequest();
            resourcePlanRequest.setOrder(model.getTaskName());
            resourcePlanRequest.setType(type);
            resourcePlanRequest.setTotalCount(model.getTotalCount());
            resourcePlanRequest.setTotalSize(model.getTotalSize());
            List<ResourcePlanRequest.PlanPart> parts = new ArrayList<>();
            // Follows the order of model.ranges and skips ranges with no entry in rangeCountMap.
            // Example: ranges [a, b] with only a counted gives one part.
            for (String range : model.ranges) {
                Integer count = model.rangeCountMap.get(range);
                if (count == null) continue;
                ResourcePlanRequest.PlanPart part = new ResourcePlanRequest.PlanPart();
                part.setRange(range);
                part.setCount(count);
                parts.add(part);
            }
            resourcePlanRequest.setParts(parts);

            transporterApi.uploadPlan(
                    endpoint,
                    JWTToken,
                    resourcePlanRequest
            );
        } catch (Exception e) {
            log.error("call transporter remote uploadPlan api error", e);
        }
    }

    @Override
    public UploadTaskBean findById(String id) {
        // Returns null when no row has this id.
        return uploadTaskMapper.selectById(id);
    }

    @Override
    public void updatePriority(UploadTaskBean uploadTaskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        // Writes the bean's priority as given; a normal value such as 50 places the task behind
        // any task moved up by top.
        updateWrapper.set("priority", uploadTaskBean.getPriority()).eq("id", uploadTaskBean.getId());
        update(updateWrapper);
    }
}
