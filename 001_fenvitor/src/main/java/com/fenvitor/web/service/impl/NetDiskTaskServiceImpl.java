/*
 * Records the lifecycle of net-disk transfer tasks, with each step written as a single
 * MyBatis-Plus UPDATE keyed by task id. buildNetDiskTaskBean creates a task in memory at stage 1,
 * state 1, with zeroed counters and timestamps. scan, scanProgress and scanSuccess or scanFailure
 * record the scan phase, startUpload moves the task to stage 2, and updateProgress and finish
 * record the transfer. Pause, resume and progress writes change a row only when its current state
 * matches their guard. archive_time separates active rows (Long.MAX_VALUE) from completed ones,
 * which archive later purges.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.DeleteUploadRequest;
import com.fenvitor.web.controller.model.FindListRequest;
import com.fenvitor.web.controller.model.NetDiskTaskRequest;
import com.fenvitor.web.controller.model.PauseUploadRequest;
import com.fenvitor.web.controller.model.ResumeUploadRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.mapper.NetDiskTaskMapper;
import com.fenvitor.web.service.INetDiskTaskService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NetDiskTaskServiceImpl extends ServiceImpl<NetDiskTaskMapper, NetDiskTaskBean> implements INetDiskTaskService {

   /**
    * Injected mapper used directly for the paged selects and the bulk delete in archive; the other
    * writes go through the inherited update.
    */
   @Resource
   private NetDiskTaskMapper netDiskTaskMapper;

   @Override
   public void scan(String id, Long startTime) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Puts the task at stage 1, state 3 and stamps when scanning began; scanSuccess writes the
      // same start time again.
      updateWrapper.set("stage", 1);
      updateWrapper.set("state", 3);
      updateWrapper.set("scan_start_time", startTime);
      updateWrapper.eq("id", id);
      this.update(updateWrapper);
   }

   @Override
   public void scanProgress(String id, UploadFileWalkModel model) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Only the totals are written and stage and state are left alone, so repeated calls just
      // overwrite the totals.
      updateWrapper.set("total_count", model.getTotalCount());
      updateWrapper.set("total_size", model.getTotalSize());
      updateWrapper.eq("id", id);
      this.update(updateWrapper);
   }

   @Override
   public void scanSuccess(String id, Long startTime, UploadFileWalkModel model) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Ends the scan at stage 2, state 1, which is one of the states listForResume selects.
      updateWrapper.set("stage", 2);
      updateWrapper.set("state", 1);
      updateWrapper.set("total_count", model.getTotalCount());
      updateWrapper.set("total_size", model.getTotalSize());
      updateWrapper.set("scan_start_time", startTime);
      updateWrapper.set("scan_end_time", System.currentTimeMillis());
      updateWrapper.eq("id", id);
      this.update(updateWrapper);
   }

   /**
    * Same writes as the upload overload apart from the walk model type, so the row ends in the
    * same stage and state for either direction.
    */
   @Override
   public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      updateWrapper.set("stage", 2);
      updateWrapper.set("state", 1);
      updateWrapper.set("total_count", model.getTotalCount());
      updateWrapper.set("total_size", model.getTotalSize());
      updateWrapper.set("scan_start_time", startTime);
      updateWrapper.set("scan_end_time", System.currentTimeMillis());
      updateWrapper.eq("id", id);
      this.update(updateWrapper);
   }

   @Override
   public void scanFailure(String id, String error) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Stays in stage 1 with state 6 and the error in remark; updateProgress refuses to overwrite
      // state 6, so later progress writes cannot hide the failure.
      updateWrapper.set("stage", 1);
      updateWrapper.set("state", 6);
      updateWrapper.set("remark", error);
      updateWrapper.set("scan_end_time", System.currentTimeMillis());
      updateWrapper.eq("id", id);
      this.update(updateWrapper);
   }

   @Override
   public void startUpload(String id) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Stage 2, state 3 is written on every call, with no state guard.
      updateWrapper.set("stage", 2);
      updateWrapper.set("state", 3);
      updateWrapper.eq("id", id);
      this.update(updateWrapper);

      // This second update only matches while start_time is still the 0 set by
      // buildNetDiskTaskBean, so a task started again keeps its first start time.
      updateWrapper = new UpdateWrapper<>();
      updateWrapper.set("start_time", System.currentTimeMillis());
      updateWrapper.eq("id", id);
      updateWrapper.eq("start_time", 0L);
      this.update(updateWrapper);
   }

   @Override
   public void updateProgress(NetDiskTaskBean netDiskTaskBean) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // State, count and size come from the caller's bean and replace the stored values. If
      // pauseUploadTask has meanwhile set state 2, the guard below matches nothing and the write
      // is dropped.
      updateWrapper.set("state", netDiskTaskBean.getState());
      updateWrapper.set("count", netDiskTaskBean.getCount());
      updateWrapper.set("size", netDiskTaskBean.getSize());
      updateWrapper.eq("id", netDiskTaskBean.getId());
      updateWrapper.notIn("state", //rows already in these states are left untouched
              6,
              5,
              4,
              2);
      this.update(updateWrapper);
   }

   @Override
   public void finish(NetDiskTaskBean netDiskTaskBean) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Unlike updateProgress there is no state guard, so finish overwrites whatever state the row
      // holds.
      updateWrapper.set("state", netDiskTaskBean.getState());
      updateWrapper.set("end_time", netDiskTaskBean.getEndTime());
      updateWrapper.eq("id", netDiskTaskBean.getId());
      this.update(updateWrapper);
   }

   @Override
   public void archive(NetDiskTaskBean netDiskTaskBean) {
      // 3 * 24 * 60 * 60 * 1000L is 259,200,000 ms, three days; the final L makes the last
      // multiplication long.
      long currentTimeMillis = System.currentTimeMillis();
      long archiveTime = currentTimeMillis + 3 * 24 * 60 * 60 * 1000L;

      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      updateWrapper.set("archive_time", archiveTime);
      updateWrapper.eq("id", netDiskTaskBean.getId());
      this.update(updateWrapper);

      // The delete is not limited to this task: it removes every row whose archive time is at or
      // before now. Rows still at Long.MAX_VALUE never match.
      QueryWrapper<NetDiskTaskBean> queryWrapper = new QueryWrapper<>();
      queryWrapper.le("archive_time", currentTimeMillis);
      netDiskTaskMapper.delete(queryWrapper);
   }

   @Override
   public NetDiskTaskBean buildNetDiskTaskBean(NetDiskTaskRequest request, String file, int type) {
      NetDiskTaskBean netDiskTaskBean = new NetDiskTaskBean();
      netDiskTaskBean.setId(UUIDGenerator.create());
      netDiskTaskBean.setFarmName(request.getFarm());
      netDiskTaskBean.setFarmId(request.getFarmId());
      // A trailing slash gives fileType 2 and anything else gives 1: "docs/" gives 2 and "a.txt"
      // gives 1. An empty file string makes charAt(-1) throw StringIndexOutOfBoundsException.
      int fileType = file.charAt(file.length() - 1) == '/' ? 2 : 1;
      netDiskTaskBean.setFileType(fileType);
      // Paths.get joins and normalises the segments and replace turns backslashes into slashes, so
      // cloudPath "/data" with file "docs/" becomes "/data/docs", losing the trailing slash that
      // fileType already captured.
      String remotePath = Paths.get(request.getCloudPath(), file).toString().replace("\\", "/");
      netDiskTaskBean.setRemotePath(remotePath);
      String localPath = request.getLocalPath().replace("\\", "/");
      localPath = Paths.get(request.getLocalPath(), file).toString().replace("\\", "/");
      netDiskTaskBean.setLocalPath(localPath);
      netDiskTaskBean.setUser(request.getUser());
      netDiskTaskBean.setTotalCount(0);
      netDiskTaskBean.setTotalSize(0L);
      netDiskTaskBean.setCount(0);
      netDiskTaskBean.setSize(0L);
      netDiskTaskBean.setDomain(request.getDomain());
      netDiskTaskBean.setStage(1);
      netDiskTaskBean.setState(1);
      netDiskTaskBean.setCreateTime(System.currentTimeMillis());
      // Zero timestamps stand for not yet reached; startUpload matches start_time against exactly
      // 0.
      netDiskTaskBean.setScanStartTime(0L);
      netDiskTaskBean.setScanEndTime(0L);
      netDiskTaskBean.setStartTime(0L);
      netDiskTaskBean.setEndTime(0L);
      // Long.MAX_VALUE is the value the upload and download lists require; archive replaces it and
      // the complete list then includes the row.
      netDiskTaskBean.setArchiveTime(Long.MAX_VALUE);
      netDiskTaskBean.setRemark("");
      return netDiskTaskBean;
   }

   @Override
   public IPage<NetDiskTaskBean> uploadTaskPageList(FindListRequest request) {
      QueryWrapper<NetDiskTaskBean> queryWrapper = new QueryWrapper<>();
      // remote_id equal to 0 is what separates this list from downloadTaskPageList, which uses the
      // opposite condition; both exclude rows with an archive time.
      queryWrapper.eq("remote_id", 0L);
      queryWrapper.eq("archive_time", Long.MAX_VALUE);
      queryWrapper.orderByAsc("create_time");

      Page<NetDiskTaskBean> page = new Page<>(request.getPage(), request.getPageSize());
      return this.netDiskTaskMapper.selectPage(page, queryWrapper);
   }

   @Override
   public void pauseUploadTask(PauseUploadRequest request) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Only rows currently in state 1 or 3 move to state 2; listed ids in any other state are
      // silently skipped.
      updateWrapper.set("state", 2);
      updateWrapper.in("id", request.getIds());
      updateWrapper.in("state", 1, 3);
      this.update(updateWrapper);
   }

   @Override
   public void resumeUploadTask(ResumeUploadRequest request) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Every listed row not in state 4 or 5 becomes state 1, including rows in state 6 and rows
      // already in state 1.
      updateWrapper.set("state", 1);
      updateWrapper.in("id", request.getIds());
      updateWrapper.notIn("state", 4, 5);
      this.update(updateWrapper);
   }

   @Override
   public void deleteUploadTask(DeleteUploadRequest request) {
      UpdateWrapper<NetDiskTaskBean> updateWrapper = new UpdateWrapper<>();
      // Sets state 4 with no state guard; the row stays in the table, and because archive_time is
      // unchanged it still appears in the upload or download list.
      updateWrapper.set("state", 4);
      updateWrapper.in("id", request.getIds());
      this.update(updateWrapper);
   }

   @Override
   public IPage<NetDiskTaskBean> downloadTaskPageList(FindListRequest request) {
      QueryWrapper<NetDiskTaskBean> queryWrapper = new QueryWrapper<>();
      queryWrapper.ne("remote_id", 0L);
      queryWrapper.eq("archive_time", Long.MAX_VALUE);
      queryWrapper.orderByAsc("create_time");

      Page<NetDiskTaskBean> page = new Page<>(request.getPage(), request.getPageSize());
      return this.netDiskTaskMapper.selectPage(page, queryWrapper);
   }

   @Override
   public IPage<NetDiskTaskBean> completeTaskPageList(FindListRequest request) {
      QueryWrapper<NetDiskTaskBean> queryWrapper = new QueryWrapper<>();
      // Any row given an archive time counts as complete here, sorted with the latest end_time
      // first.
      queryWrapper.ne("archive_time", Long.MAX_VALUE);
      queryWrapper.orderByDesc("end_time");
      Page<NetDiskTaskBean> page = new Page<>(request.getPage(), request.getPageSize());
      return this.netDiskTaskMapper.selectPage(page, queryWrapper);
   }

   @Override
   public List<NetDiskTaskBean> listForResume(String userId) {
      QueryWrapper<NetDiskTaskBean> queryWrapper = new QueryWrapper<>();
      // Returns one user's rows in state 1 or 3, oldest first, regardless of stage or archive
      // time.
      queryWrapper.in("state", 1, 3);
      queryWrapper.eq("user", userId);
      queryWrapper.orderByAsc("create_time");
      return this.list(queryWrapper);
   }
}
