/*
 * Drains the MQU message queue on each run and acts on every message. OUTPUT_RESULT messages
 * become automatic download tasks: details come from the hippo mission API and the system config,
 * an existing task for the job is reused or a new one is created, and a ScanDownloadProcessor runs
 * on this same thread. Any other message is pushed as a "directional" SSE event to the current
 * user's emitter. Each message is acknowledged right after processMessage returns, and since
 * processMessage catches its own errors, failed messages are acknowledged too.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.mqu.MQUApi;
import com.fenvitor.infra.api.mqu.supports.Message;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.SseUserUtils;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadRule;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.ISystemService;
import com.fenvitor.web.util.PathRuleUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class MessageQueueReader implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MessageQueueReader.class);

    @Resource
    private MQUApi mquApi;

    @Resource
    private IDownloadManager iDownloadManager;

    @Resource
    private ISystemService iSystemService;

    @Resource
    private IDownloadTaskService iDownloadTaskService;

    /**
     * Remembers sub ids for two hours after insertion, so a redelivered OUTPUT_RESULT message
     * starts no second download.
     */
    private final Cache<Long, Boolean> cache = CacheBuilder.newBuilder()
                                                           .expireAfterWrite(2, TimeUnit.HOURS)
                                                           .build();

    @Override
    public void run() {
        log.info("MessageQueueReader start");
        try {
            // 消息比较多一直获取，但是确定个上限，最多读取50*10=500，同时循环次数过多，线程占用太长，影响下一次读取
            for (int i = 0; i < 10; i++) {
                log.info("MessageQueueReader queryMessages");
                // An empty or null reply returns at once, skipping the end log.
                List<Message> messages = mquApi.queryMessages();
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                for (Message message : messages) {
                    processMessage(message);
                    mquApi.ack(message.getId());
                }
                // 当前读取的消息不足50，无需再次读取
                if (messages.size() < 50) {
                    break;
                }
            }
        } catch (Exception e) {
            // An exception from queryMessages or ack ends the whole run and leaves the rest of
            // that round unacknowledged.
            log.error("MessageQueueReader error", e);
        }
        log.info("MessageQueueReader end");
    }

    void processMessage(final Message message) {
        try {
            Message.JsonMessage jsonMessage = message.getMessage();
            // Messages with no body also take the SSE branch.
            if (jsonMessage != null && "OUTPUT_RESULT".equalsIgnoreCase(jsonMessage.getType())) {
                log.info("start download {}", jsonMessage);
                // 同一个消息只会处理一次
                Boolean ifPresent = cache.getIfPresent(jsonMessage.getSubId());
                if (ifPresent != null) {
                    log.info("already downloaded, skip");
                    return;
                }
                // The sub id is cached before any work, so a message that then fails is still
                // skipped if it arrives again within two hours.
                cache.put(jsonMessage.getSubId(), true);

                MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(jsonMessage.getId());
                log.info("missionDetail {}", missionDetail);
                ConfigResponse config = iSystemService.queryConfig();
                DownloadJobResultFileRequest request = buildDownloadRequest(jsonMessage, missionDetail, config);
                log.info("auto download request {}", request);

                // The lookup uses the request's auto value, so key messages (auto 2) and other
                // messages (auto 1) for one job map to separate tasks.
                DownloadTaskBean downloadTaskBean = iDownloadManager.findByJobIdAndAuto(jsonMessage.getId(),
                        request.getAuto());
                if (downloadTaskBean == null) {
                    downloadTaskBean = iDownloadTaskService.create(request);
                } else {
                    downloadTaskBean.setSubJobId(request.getSubId());
                    iDownloadManager.updateSubJobId(downloadTaskBean);
                }
                // A fresh flag set to true means nothing outside this call can stop the scan, and
                // run blocks message handling until it returns.
                ScanDownloadProcessor processor =
                        new ScanDownloadProcessor(downloadTaskBean, iDownloadManager, new AtomicBoolean(true));
                processor.run();
            } else {
                SseEmitter user = SseUserUtils.getUser(GlobalConfig.currentUserId);
                if (user == null) {
                    log.error("send sse message user {} not found", GlobalConfig.currentUserId);
                    return;
                }
                try {
                    user.send(SseEmitter.event().name("directional").data(jsonMessage));
                    log.info("send sse message {}", jsonMessage);
                } catch (IOException e) {
                    // A failed send closes the emitter with the error.
                    user.completeWithError(e);
                    log.error("send sse message error", e);
                }
            }
        } catch (Exception e) {
            log.error("process Message error", e);
        }
    }

    /**
     * Builds the automatic download request. Ids, order, names and farm come from the mission
     * detail, and the duplicate-name and modified-time policies come from the config. Auto is 1
     * and isKey 0, unless the message has isKey 1, which sets auto 2. The root defaults to the
     * configured download root.
     */
    private DownloadJobResultFileRequest buildDownloadRequest(final Message.JsonMessage jsonMessage,
            final MissionDetail missionDetail,
            final ConfigResponse config) {
        DownloadJobResultFileRequest request = new DownloadJobResultFileRequest();
        request.setId(jsonMessage.getId());
        request.setSubId(jsonMessage.getSubId());
        request.setOrder(missionDetail.getNumber());
        request.setName(missionDetail.name());
        request.setTaskGroupName(missionDetail.getTaskName());
        request.setFarmId(Integer.valueOf(missionDetail.getFarmId()));
        request.setDuplicateFileNamePolicy(Integer.valueOf(config.getDuplicateFileNamePolicy()));
        request.setModifiedTimePolicy(Integer.valueOf(config.getModifiedTimePolicy()));
        request.setAuto(1);
        request.setIsKey(0);
        if (jsonMessage.getIsKey() != null && jsonMessage.getIsKey() == 1) {
            request.setIsKey(1);
            request.setAuto(2);
        }
        request.setRoot(config.getDownloadRoot());

        // When chooseDownloadPath is 0, the root comes from the task group instead: its picture
        // path plus the suffix PathRuleUtil builds from the active keys of its path rule. A null
        // task group keeps the configured root.
        if (config.getChooseDownloadPath() == 0){
            TaskGroupRequest taskGroupRequest = new TaskGroupRequest();
            taskGroupRequest.setTaskId(missionDetail.getTaskId());
            taskGroupRequest.setSoftwareType(Integer.valueOf(missionDetail.getSoftwareType()));
            TaskGroupResponse taskGroup = StaticObjects.xneoConsoleApi.taskGroupWithCache(taskGroupRequest);
            if (taskGroup == null) {
                log.error("auto download taskGroup is null");
            } else {
                log.info("auto download taskGroup {}", taskGroup);
                String root = taskGroup.getPicturePath();
                DownloadRule downloadRule = new DownloadRule();
                downloadRule.setPathRule(taskGroup.getPathRule());
                List<String> activeKeys = PathRuleUtil.findActiveKeys(taskGroup.getPathRule());
                if (activeKeys != null && activeKeys.size() > 0) {
                    StringBuilder ruleBuilder = PathRuleUtil.getStringBuilder(activeKeys);
                    root = new StringBuilder(root).append(ruleBuilder).toString();
                }
                request.setRoot(root);
            }
        }

        return request;
    }


    /**
     * Replaces the injected MQUApi; run uses whichever instance is set when it reads the queue.
     */
    public void setMquApi(final MQUApi mquApi) {
        this.mquApi = mquApi;
    }
}
