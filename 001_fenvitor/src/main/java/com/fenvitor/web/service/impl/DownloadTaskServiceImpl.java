/*
 * Stores and moves download tasks through their lifecycle, each task being one row with a numeric
 * stage and state. create inserts a task at stage 1, state 1; scan, scanSuccess and scanFailure
 * record the scan, and scanSuccess moves the row to stage 4, the stage that list,
 * listForSyncState, notTerminated and findByPriority require. Pause, resume, downloading and the
 * progress writers change state with conditional SQL updates, so each write only applies when the
 * row's current state allows it. The finishing methods (finish, updateTerminatedProgress) write
 * state and download_end_time, which archive later filters on.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.mapper.DownloadTaskMapper;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.ISystemService;

import jakarta.annotation.Resource;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DownloadTaskServiceImpl extends ServiceImpl<DownloadTaskMapper, DownloadTaskBean> implements IDownloadTaskService {

    /**
     * Used directly for insert, selectList and the update calls whose affected-row count matters,
     * alongside the inherited service helpers.
     */
    @Resource
    private DownloadTaskMapper downloadTaskMapper;
    /**
     * Read only by create, to fill policies and root the request leaves empty.
     */
    @Resource
    private ISystemService iSystemService;

    @Override
    public DownloadTaskBean create(DownloadJobResultFileRequest request) {
        DownloadTaskBean downloadTaskBean = new DownloadTaskBean();
        downloadTaskBean.setId(UUIDGenerator.create());
        downloadTaskBean.setNumber(request.getOrder());
        downloadTaskBean.setName(request.getName());
        downloadTaskBean.setTaskGroupName(request.getTaskGroupName());
        downloadTaskBean.setFarm(request.getFarmId());
        downloadTaskBean.setDownloadStartTime(0L);
        downloadTaskBean.setDownloadEndTime(0L);
        downloadTaskBean.setScanStartTime(0L);
        downloadTaskBean.setScanEndTime(0L);
        downloadTaskBean.setCreateTime(System.currentTimeMillis());
        downloadTaskBean.setPriority(50L);
        downloadTaskBean.setCount(0);
        downloadTaskBean.setTotalCount(0);
        downloadTaskBean.setTotalSize(0L);
        downloadTaskBean.setSize(0L);
        downloadTaskBean.setRemark("");
        downloadTaskBean.setTarget("");
        downloadTaskBean.setStage(1);
        downloadTaskBean.setState(1);
        downloadTaskBean.setJobId(request.getId());
        downloadTaskBean.setSubJobId(request.getSubId());
        downloadTaskBean.setRoot(request.getRoot());
        downloadTaskBean.setDuplicateFileNamePolicy(request.getDuplicateFileNamePolicy());
        downloadTaskBean.setModifiedTimePolicy(request.getModifiedTimePolicy());
        // Fall back to the system configuration for anything the request leaves unset
        final ConfigResponse config = iSystemService.queryConfig();
        if (downloadTaskBean.getDuplicateFileNamePolicy() == null) {
            downloadTaskBean.setDuplicateFileNamePolicy(Integer.valueOf(config.getDuplicateFileNamePolicy()));
        }
        if (downloadTaskBean.getModifiedTimePolicy() == null) {
            downloadTaskBean.setModifiedTimePolicy(Integer.valueOf(config.getModifiedTimePolicy()));
        }
        if (StringUtils.isBlank(downloadTaskBean.getRoot())) {
            downloadTaskBean.setRoot(config.getDownloadRoot());
        }
        // Auto defaults to 0 and is only replaced when the request supplies a value; a missing
        // auto is also what lifts priority to 60.
        downloadTaskBean.setAuto(0);
        if (request.getAuto() != null) {
            downloadTaskBean.setAuto(request.getAuto());
        } else {
            downloadTaskBean.setPriority(60L);
        }
        if(request.getIsKey()!=null&&request.getIsKey()==1){
            downloadTaskBean.setPriority(70L);
        }
        downloadTaskMapper.insert(downloadTaskBean);
        return downloadTaskBean;
    }

    @Override
    public void scan(String id, Long startTime) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("stage", 1)
                .set("state", 3)
                .set("scan_start_time", startTime)
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("stage", 4)
                .set("state", 1)
                .setSql("total_count = total_count + " + model.getTotalCount())
                .setSql("total_size = total_size + " + model.getTotalSize())
                .set("scan_start_time", startTime)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void scanFailure(String id, String error) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("stage", 1)
                .set("state", 6)
                .set("remark", error != null ? error : "")
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void pause(PauseDownloadResultTaskRequest request) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", 2).in("id", request.getIds()).in("state", Arrays.asList(1, 3));
        update(updateWrapper);
    }

    @Override
    public void resume(ResumeDownloadResultTaskRequest request) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", 1).in("id", request.getIds()).notIn("state", Arrays.asList(4, 5));
        update(updateWrapper);
    }

    @Override
    public void priority(PriorityDownloadResultTaskRequest request) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("priority", request.getPriority()).in("id", request.getIds());
        update(updateWrapper);
    }

    @Override
    public List<DownloadTaskBean> archive() {
        // Tasks in state 4 or 5 whose download ended more than three days ago
        final long now = System.currentTimeMillis();
        // 1000*60*60*24*3 is 259,200,000 ms, three days, which still fits in int before widening
        // to long.
        final long scope = 1000 * 60 * 60 * 24 * 3;
        final long time = now - scope;
        QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        // le includes rows whose end time equals the cutoff exactly.
        queryWrapper.le("download_end_time", time);
        queryWrapper.in("state", Arrays.asList(5, 4));
        return downloadTaskMapper.selectList(queryWrapper);
    }

    @Override
    public void finish(DownloadTaskBean task) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", task.getState()).set("download_end_time", task.getDownloadEndTime()).eq("id", task.getId());
        update(updateWrapper);
    }

    @Override
    public IPage<DownloadTaskBean> list(ListDownloadResultTaskRequest request) {
        QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        String searchText = request.getSearchText();
        if (StringUtils.isNotBlank(searchText)) {
            searchText = searchText.trim();
            // Text starting with SS is matched as a prefix of number (number LIKE 'SS...%'); any
            // other text is matched anywhere in name.
            if (searchText.startsWith("SS")) {
                queryWrapper.likeRight("number", searchText);
            } else {
                queryWrapper.like("name", searchText);
            }
        }
        if (CollectionUtils.isNotEmpty(request.getState())) {
            queryWrapper.in("state", request.getState());
        }
        queryWrapper.eq("stage", 4);
        final List<DownloadTaskBean> list = downloadTaskMapper.selectList(queryWrapper);
        // States ordered 6, 3, 1, 2, then the rest ascending; within a state, state 5 by latest end time,
        // otherwise by highest priority and then newest first. Paging is done in memory.
        final List<DownloadTaskBean> records = list
                .stream()
                .sorted((x, y) -> {
                    // Trace for states [2, 6, 5, 1]: 6 wins every comparison, then 1 beats 2 and
                    // 5, then 2 beats 5, giving 6, 1, 2, 5.
                    if (!Objects.equals(x.getState(), y.getState())) {
                        if (Objects.equals(x.getState(), 6)) {
                            return -1;
                        }
                        if (Objects.equals(y.getState(), 6)) {
                            return 1;
                        }
                        if (Objects.equals(x.getState(), 3)) {
                            return -1;
                        }
                        if (Objects.equals(y.getState(), 3)) {
                            return 1;
                        }
                        if (Objects.equals(x.getState(), 1)) {
                            return -1;
                        }
                        if (Objects.equals(y.getState(), 1)) {
                            return 1;
                        }
                        if (Objects.equals(x.getState(), 2)) {
                            return -1;
                        }
                        if (Objects.equals(y.getState(), 2)) {
                            return 1;
                        }
                        return x.getState().compareTo(y.getState());
                    } else {
                        // Both sides share a state here, so checking x alone decides; for state 5
                        // the later download end time sorts first.
                        if (Objects.equals(x.getState(), 5)) {
                            return y.getDownloadEndTime().compareTo(x.getDownloadEndTime());
                        } else {
                            if (!Objects.equals(x.getPriority(), y.getPriority())) {
                                // Reversed comparison puts higher priority first, e.g. 70 before
                                // 60 before 50, with ties broken by later createTime first.
                                return y.getPriority().compareTo(x.getPriority());
                            } else {
                                return y.getCreateTime().compareTo(x.getCreateTime());
                            }
                        }
                    }
                })
                .skip((request.getPage() - 1) * request.getPageSize())
                .limit(request.getPageSize())
                .collect(Collectors.toList());
        IPage<DownloadTaskBean> pageList = new Page<>(request.getPage(), request.getPageSize());
        pageList.setTotal(list.size());
        pageList.setRecords(records);
        return pageList;
    }

    @Override
    public List<DownloadTaskBean> listForResume() {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .in("state", Arrays.asList(1, 3))
                .orderByDesc("priority")
                .orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public List<DownloadTaskBean> listForSyncState() {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("stage", 4)
                .eq("state", 3);
        return list(queryWrapper);
    }

    @Override
    public void updateProgress(DownloadTaskBean downloadTaskBean) {
        UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", downloadTaskBean.getState())
                .set("count", downloadTaskBean.getCount())
                .set("size", downloadTaskBean.getSize())
                .eq("id", downloadTaskBean.getId())
                .notIn("state", Arrays.asList(6, 5, 4, 2));
        update(updateWrapper);
    }

    @Override
    public void updateRunningProgress(DownloadTaskBean downloadTaskBean) {
        UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("count", downloadTaskBean.getCount())
                .set("size", downloadTaskBean.getSize())
                .eq("id", downloadTaskBean.getId())
                .eq("state", 3);
        downloadTaskMapper.update(updateWrapper);
    }

    @Override
    public void updateTerminatedProgress(DownloadTaskBean downloadTaskBean) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", downloadTaskBean.getState())
                .set("count", downloadTaskBean.getCount())
                .set("size", downloadTaskBean.getSize())
                .set("download_end_time", downloadTaskBean.getDownloadEndTime())
                .eq("id", downloadTaskBean.getId());
        downloadTaskMapper.update(updateWrapper);
    }

    @Override
    public List<DownloadTaskBean> notTerminated() {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .in("state", Arrays.asList(1, 3, 2, 6))
                .eq("stage", 4)
                .orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto) {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("job_id", jobId)
                .eq("auto", auto)
                .orderByAsc("create_time")
                .last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public DownloadTaskBean findFirstByJobIdAndAuto(Long jobId, Integer auto) {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("job_id", jobId)
                .eq("auto", auto)
                .orderByDesc("create_time")
                .last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public List<DownloadTaskBean> findByPriority() {
        final QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("stage", 4)
                .in("state", Arrays.asList(1, 3))
                .orderByDesc("priority")
                .orderByDesc("state")
                .orderByAsc("create_time");
        return list(queryWrapper);
    }

    @Override
    public boolean downloading(DownloadTaskBean downloadTaskBean) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", 3)
                .eq("id", downloadTaskBean.getId())
                .notIn("state", Arrays.asList(4, 2));
        int count = downloadTaskMapper.update(updateWrapper);
        return count == 1;
    }

    @Override
    public void updateSubJobId(DownloadTaskBean downloadTaskBean) {
        final UpdateWrapper<DownloadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("sub_job_id", downloadTaskBean.getSubJobId())
                .eq("id", downloadTaskBean.getId());
        update(updateWrapper);
    }


}
