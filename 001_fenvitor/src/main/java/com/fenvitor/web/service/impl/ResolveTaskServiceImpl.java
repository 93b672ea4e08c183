/*
 * Stores resolve tasks and moves them through stage and state values. create queues a task at
 * stage 1, state 1 with priority 50. findOneForResolve claims the next waiting task by setting
 * state 3, and finish, submitSuccess, createOrderSuccess and createResolveJobSuccess record later
 * results. retry, pause, resume and cancel first load the row and write only when the bean's own
 * check allows the change. resumeWorkSpace returns stage 1 tasks left in state 3 to waiting, and
 * delete removes the result file before the row.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.mapper.ResolveTaskMapper;
import com.fenvitor.web.service.IResolveTaskService;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("main")
public class ResolveTaskServiceImpl extends ServiceImpl<ResolveTaskMapper, ResolveTaskBean> implements IResolveTaskService {

   private static final Logger log = LoggerFactory.getLogger(ResolveTaskServiceImpl.class);

   @Resource
   private ResolveTaskMapper resolveTaskMapper;

   @Override
   public void create(CreateResolveTaskRequest request, String scene) {
      ResolveTaskBean resolveTaskBean = new ResolveTaskBean();
      resolveTaskBean.setId(UUIDGenerator.create());
      resolveTaskBean.setGpu(request.getGpu());
      resolveTaskBean.setTaskId(request.getTaskId());
      resolveTaskBean.setTaskName(request.getTaskName());
      resolveTaskBean.setResourceId(request.getResourceId());
      resolveTaskBean.setResourceName(request.getResourceName());
      resolveTaskBean.setSoftwareId(request.getSoftwareId());
      resolveTaskBean.setSoftwareName(request.getSoftwareName());
      resolveTaskBean.setSoftwareType(request.softwareType());
      resolveTaskBean.setScene(scene);
      resolveTaskBean.setPlugins(request.plugins());
      // findOneForResolve sorts priority ascending, so a task set to 40 through priority() is
      // claimed before default tasks at 50 and one at 60 after them. Ties go to the oldest
      // create_time.
      resolveTaskBean.setPriority(50L);
      resolveTaskBean.setCreateTime(System.currentTimeMillis());
      resolveTaskBean.setStage(1);
      resolveTaskBean.setState(1);
      resolveTaskMapper.insert(resolveTaskBean);
   }

   /**
    * Per-instance lock that serialises the select-then-update in findOneForResolve, so two threads
    * of this JVM cannot both claim the same row between those two statements.
    */
   ReentrantLock lock = new ReentrantLock();

   @Override
   public ResolveTaskBean findOneForResolve() {
      try {
         lock.lock();
         QueryWrapper<ResolveTaskBean> queryWrapper = new QueryWrapper<>();
         queryWrapper.eq("stage", 1); //等待解析阶段
         queryWrapper.eq("state", 1); //等待状态
         queryWrapper.orderByAsc("priority", "create_time");
         // last appends raw SQL text, so this depends on the database accepting LIMIT.
         queryWrapper.last("limit 1");
         ResolveTaskBean taskBean = resolveTaskMapper.selectOne(queryWrapper);
         if (taskBean == null) {
            return null;
         }
         UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
         updateWrapper.set("state", 3);//设置为运行状态
         updateWrapper.set("resolve_start_time", System.currentTimeMillis());
         updateWrapper.eq("id", taskBean.getId());
         // update(null, wrapper) writes only the set columns. The returned bean still holds the
         // values read before the update, so its state is still 1 and its resolve_start_time is
         // the old one.
         int rows = resolveTaskMapper.update(null, updateWrapper);
         // If the row no longer matches by id, rows is 0 and the caller gets null exactly as for
         // an empty queue.
         return rows == 1 ? taskBean : null;
      } finally {
         lock.unlock();
      }
   }

   @Override
   public void finish(ResolveTaskBean taskBean) {
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      // resolve_end_time always comes from the clock here, while the other columns are copied from
      // the caller's bean.
      updateWrapper.set("state", taskBean.getState());
      updateWrapper.set("resolve_start_time", taskBean.getResolveStartTime());
      updateWrapper.set("resolve_end_time", System.currentTimeMillis());
      updateWrapper.set("resolve_msg", taskBean.getResolveMsg());
      updateWrapper.set("resolve_file_path", taskBean.getResolveFilePath());
      updateWrapper.eq("id", taskBean.getId());
      updateWrapper.ne("state", 2); //如果任务暂停，不更新状态
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public void submitSuccess(ResolveTaskBean taskBean) {
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      // The stage 1 guard makes a repeated call, or a call for a task already past stage 1, change
      // nothing.
      updateWrapper.set("stage", 2);
      updateWrapper.set("state", 1);
      updateWrapper.eq("id", taskBean.getId());
      updateWrapper.eq("stage", 1); //解析阶段
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public void createOrderSuccess(ResolveTaskBean taskBean) {
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      // Written with no stage or state guard, so these ids are stored even if the task was paused
      // or cancelled meanwhile.
      updateWrapper.set("farm_id", taskBean.getFarmId());
      updateWrapper.set("order_number", taskBean.getOrderNumber());
      updateWrapper.set("order_id", taskBean.getOrderId());
      updateWrapper.eq("id", taskBean.getId());
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public void createResolveJobSuccess(ResolveTaskBean taskBean) {
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      updateWrapper.set("job_id", taskBean.getJobId());
      updateWrapper.set("group_id", taskBean.getGroupId());
      updateWrapper.eq("id", taskBean.getId());
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public void resumeWorkSpace() {
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      // Only stage 1 rows are reset to state 1, which findOneForResolve can claim again; stage 2
      // rows keep state 3.
      updateWrapper.set("state", 1);
      updateWrapper.eq("stage", 1);
      updateWrapper.eq("state", 3); //待 重复执行 运行中的任务
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public void retry(String id) {
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("retry resolve task [{}] failure, not found", id);
         return;
      }
      // When retryAble is false the task is left as it is and nothing is logged.
      if (taskBean.retryAble()) {
         UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
         // Clears the result columns so the next claim starts empty; farm, order and job ids
         // written earlier are kept.
         updateWrapper.set("state", 1);
         updateWrapper.set("stage", 1);
         updateWrapper.set("resolve_msg", null);
         updateWrapper.set("resolve_file_path", null);
         updateWrapper.set("resolve_start_time", null);
         updateWrapper.set("resolve_end_time", null);
         updateWrapper.eq("id", id);
         resolveTaskMapper.update(null, updateWrapper);
      }
   }

   @Override
   public void pause(String id) {
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("pause resolve task [{}] failure, not found", id);
         return;
      }
      if (taskBean.pauseAble()) {
         UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
         // Pausing also forces stage 1 and stamps resolve_end_time; a later finish then skips this
         // row because of its state 2 guard.
         updateWrapper.set("state", 2);
         updateWrapper.set("stage", 1);
         updateWrapper.set("resolve_end_time", System.currentTimeMillis());
         updateWrapper.eq("id", id);
         resolveTaskMapper.update(null, updateWrapper);
      }
   }

   @Override
   public void resume(String id) {
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("resume resolve task [{}] failure, not found", id);
         return;
      }
      if (taskBean.resumeAble()) {
         UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
         // Same reset as retry, guarded by resumeAble instead.
         updateWrapper.set("state", 1);
         updateWrapper.set("stage", 1);
         updateWrapper.set("resolve_msg", null);
         updateWrapper.set("resolve_file_path", null);
         updateWrapper.set("resolve_start_time", null);
         updateWrapper.set("resolve_end_time", null);
         updateWrapper.eq("id", id);
         resolveTaskMapper.update(null, updateWrapper);
      }
   }

   @Override
   public void cancel(String id) {
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("cancel resolve task [{}] failure, not found", id);
         return;
      }
      if (taskBean.cancelAble()) {
         UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
         // State 4 does not match findOneForResolve's state 1 filter, so a cancelled task is never
         // claimed again unless retry or resume resets it.
         updateWrapper.set("state", 4);
         updateWrapper.set("stage", 1);
         updateWrapper.set("resolve_end_time", System.currentTimeMillis());
         updateWrapper.eq("id", id);
         resolveTaskMapper.update(null, updateWrapper);
      }
   }

   @Override
   public void delete(String id) {
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("delete resolve task [{}] failure, not found", id);
         return;
      }
      // A null path skips the file step. An IOException while deleting the file is only logged,
      // and the row is deleted anyway.
      String resolveFilePath = taskBean.getResolveFilePath();
      if (resolveFilePath != null) {
         try {
            Path path = Paths.get(resolveFilePath);
            Files.deleteIfExists(path);
         } catch (IOException e) {
            log.error("delete resolve task [{}] failure", id, e);
         }
      }
      resolveTaskMapper.deleteById(id);
   }

   @Override
   public void priority(PriorityResolveTaskRequest request) {
      String id = request.getId();
      ResolveTaskBean taskBean = resolveTaskMapper.selectById(id);
      if (taskBean == null) {
         log.info("priority resolve task [{}] failure, not found", id);
         return;
      }
      // Priority is written without a stage or state check, but it only changes claim order for
      // rows still at stage 1, state 1.
      UpdateWrapper<ResolveTaskBean> updateWrapper = new UpdateWrapper<>();
      updateWrapper.set("priority", request.getPriority());
      updateWrapper.eq("id", id);
      resolveTaskMapper.update(null, updateWrapper);
   }

   @Override
   public ResolveTaskBean findById(String id) {
      return resolveTaskMapper.selectById(id);
   }

   @Override
   public IPage<ResolveTaskBean> pageList(ListResolveTaskRequest request) {
      QueryWrapper<ResolveTaskBean> queryWrapper = new QueryWrapper<>();
      // A null stage lists every task; results come newest first, the reverse of the claim order
      // in findOneForResolve.
      if (request.getStage() != null) {
         queryWrapper.eq("stage", request.getStage());
      }
      queryWrapper.orderByDesc("create_time");
      Page<ResolveTaskBean> page = new Page<>(request.getPage(), request.getPageSize());
      return resolveTaskMapper.selectPage(page, queryWrapper);
   }
}
