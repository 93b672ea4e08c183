/*
 * Keeps the transfer settings. config saves a request as the stored row, init creates or repairs
 * that row at startup, and queryConfig reads it, falling back to defaults. Each write ends in
 * apply, so the running processors pick up the change. getDownloadDir combines the stored settings
 * with the hippo and console APIs to choose a job's download folder, and exit shuts the
 * application down after it replies.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.processor.NetDiskProcessorHolder;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.ExitResponse;
import com.fenvitor.web.repository.entity.ConfigurationBean;
import com.fenvitor.web.repository.mapper.ConfigurationMapper;
import com.fenvitor.web.service.ISystemService;
import com.fenvitor.web.util.PathRuleUtil;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * The settings are the single row 1 of the configuration table. Saving or loading them also sets
 * the GlobalConfig values and the pool sizes that the processors read.
 */
@Service
@DS("main")
public class SystemServiceImpl extends ServiceImpl<ConfigurationMapper, ConfigurationBean> implements ISystemService {
    private static final Logger log = LoggerFactory.getLogger(SystemServiceImpl.class);

    private static final int CONFIG_ID = 1;
    private static final int DEFAULT_UPLOAD_THREAD_POOL_SIZE = 10;
    private static final int DEFAULT_DOWNLOAD_THREAD_POOL_SIZE = 10;

    @Resource
    private ConfigurationMapper configurationMapper;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Base directory from the appdata property; appDataDir appends a fixed relative path to it.
     */
    @Value("${appdata}")
    private String appdata;

    @Override
    public void config(ConfigRequest request) {
        ConfigurationBean bean = new ConfigurationBean();
        // Request properties are copied first and id and appDataDir are set afterwards, so the
        // request cannot pick another row or change the data dir.
        BeanUtils.copyProperties(request, bean);
        bean.setId(CONFIG_ID);
        bean.setAppDataDir(appDataDir());
        // The existence check chooses between insert and update, because updateById on a missing
        // row would change nothing.
        if (configurationMapper.selectById(CONFIG_ID) == null) {
            configurationMapper.insert(bean);
        } else {
            configurationMapper.updateById(bean);
        }
        apply(bean);
    }

    @Override
    public void init() {
        ConfigurationBean bean = configurationMapper.selectById(CONFIG_ID);
        if (bean == null) {
            bean = defaults();
            configurationMapper.insert(bean);
        } else if (!Objects.equals(bean.getAppDataDir(), appDataDir())) {
            bean.setAppDataDir(appDataDir());
            configurationMapper.updateById(bean);
        }
        // apply runs in every branch, so GlobalConfig is set at startup even when no row was
        // written.
        apply(bean);
        log.info("system config init {}", bean);
    }

    @Override
    public ConfigResponse queryConfig() {
        ConfigurationBean bean = configurationMapper.selectById(CONFIG_ID);
        if (bean == null) {
            // Defaults are returned here but not inserted; only init and config write the row.
            bean = defaults();
        }
        ConfigResponse response = new ConfigResponse();
        BeanUtils.copyProperties(bean, response);
        return response;
    }

    /**
     * With chooseDownloadPath 0 the job's task group picture path, plus its active path-rule keys,
     * is the download dir; otherwise, or when the group is unknown, the configured root is.
     */
    @Override
    public DownloadDirResponse getDownloadDir(DownloadDirRequest request) {
        ConfigResponse config = queryConfig();
        DownloadDirResponse response = new DownloadDirResponse();
        // root and downloadRoot both start as the configured root. Only downloadRoot is replaced
        // below, so root keeps the configured value in every outcome.
        response.setRoot(config.getDownloadRoot());
        response.setDownloadRoot(config.getDownloadRoot());
        if (Objects.equals(config.getChooseDownloadPath(), 0)) {
            MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(request.getJobId());
            if (missionDetail == null) {
                log.warn("download dir: no mission detail for job {}", request.getJobId());
                return response;
            }
            TaskGroupRequest taskGroupRequest = new TaskGroupRequest();
            taskGroupRequest.setTaskId(missionDetail.getTaskId());
            taskGroupRequest.setSoftwareType(Integer.valueOf(missionDetail.getSoftwareType()));
            TaskGroupResponse taskGroup = StaticObjects.xneoConsoleApi.taskGroupWithCache(taskGroupRequest);
            if (taskGroup == null) {
                log.warn("download dir: no task group for job {}", request.getJobId());
                return response;
            }
            String dir = taskGroup.getPicturePath();
            // For example, a picture path P with active keys becomes P followed by what
            // getStringBuilder builds from those keys; with no active keys P is used alone.
            List<String> activeKeys = PathRuleUtil.findActiveKeys(taskGroup.getPathRule());
            if (CollectionUtils.isNotEmpty(activeKeys)) {
                dir = dir + PathRuleUtil.getStringBuilder(activeKeys);
            }
            response.setDownloadRoot(dir);
            response.getDownloadRule().setPathRule(taskGroup.getPathRule());
        }
        return response;
    }

    /**
     * Answers first, then closes the context and ends the process a second later.
     */
    @Override
    public ExitResponse exit() {
        log.info("service exit requested");
        // The shutdown runs on its own thread so the HTTP reply can be written before the context
        // closes. If the sleep is interrupted, the interrupt flag is restored and shutdown goes
        // ahead at once.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // SpringApplication.exit closes the context and returns the code from the generator,
            // here 0, which System.exit then uses as the process status.
            System.exit(SpringApplication.exit(applicationContext, () -> 0));
        }, "service-exit");
        thread.start();
        return new ExitResponse();
    }

    /**
     * The download root and per-file parallelism are taken from whatever GlobalConfig holds at
     * call time, not from fixed constants.
     */
    ConfigurationBean defaults() {
        ConfigurationBean bean = new ConfigurationBean();
        bean.setId(CONFIG_ID);
        bean.setAspera(0);
        bean.setMd5(0);
        bean.setUploadRateLimit(0);
        bean.setDownloadRateLimit(0);
        bean.setSmallFileThreadPoolSize(DEFAULT_UPLOAD_THREAD_POOL_SIZE);
        bean.setBigFileThreadPoolSize(2);
        bean.setDownloadRoot(GlobalConfig.downloadRoot);
        // Pool sizes are stored as strings; apply parses them back with NumberUtils.
        bean.setUploadThreadPoolSize(String.valueOf(DEFAULT_UPLOAD_THREAD_POOL_SIZE));
        bean.setUploadThreadPoolSizePerFile(String.valueOf(GlobalConfig.parallelPerFile));
        bean.setDownloadThreadPoolSize(String.valueOf(DEFAULT_DOWNLOAD_THREAD_POOL_SIZE));
        bean.setDuplicateFileNamePolicy("1");
        bean.setModifiedTimePolicy("1");
        bean.setChooseDownloadPath(0);
        bean.setAppDataDir(appDataDir());
        return bean;
    }

    String appDataDir() {
        // For example, appdata /data gives /data/Local/xneo-transporter, joined with the
        // platform's separator.
        return Paths.get(appdata, "Local/xneo-transporter").toString();
    }

    /**
     * Sets the flags and sizes the processors read; the upload engine is switched only when the
     * aspera flag changes.
     */
    void apply(ConfigurationBean bean) {
        boolean aspera = Objects.equals(bean.getAspera(), 1);
        // getAndSet returns the previous flag, so engineChanged is true only on a real switch,
        // such as false to true. Calling apply twice with the same setting switches the engine
        // once.
        boolean engineChanged = GlobalConfig.asperaEnabled.getAndSet(aspera) != aspera;
        GlobalConfig.MD5Check.set(Objects.equals(bean.getMd5(), 1));
        // A blank root keeps the previous GlobalConfig value.
        if (StringUtils.isNotBlank(bean.getDownloadRoot())) {
            GlobalConfig.downloadRoot = bean.getDownloadRoot();
        }
        // A non-numeric or non-positive per-file value parses to 0 or less and keeps the current
        // parallelPerFile.
        if (NumberUtils.toInt(bean.getUploadThreadPoolSizePerFile()) > 0) {
            GlobalConfig.parallelPerFile = NumberUtils.toInt(bean.getUploadThreadPoolSizePerFile());
        }
        // Unparsable sizes fall back to 10, so "abc" gives 10 and "4" gives 4. Zero or negative
        // numbers pass through unchanged.
        int uploadSize = NumberUtils.toInt(bean.getUploadThreadPoolSize(), DEFAULT_UPLOAD_THREAD_POOL_SIZE);
        int downloadSize = NumberUtils.toInt(bean.getDownloadThreadPoolSize(), DEFAULT_DOWNLOAD_THREAD_POOL_SIZE);
        // Only the holder for the current mode is resized; the other keeps its sizes.
        if (GlobalConfig.isNetDiskMode()) {
            NetDiskProcessorHolder.resetUploadThreadPoolSize(uploadSize);
            NetDiskProcessorHolder.resetDownloadThreadPoolSize(downloadSize);
            if (engineChanged) {
                NetDiskProcessorHolder.changeUploadEngine();
            }
        } else {
            ProcessorHolder.resetUploadThreadPoolSize(uploadSize);
            ProcessorHolder.resetDownloadThreadPoolSize(downloadSize);
            if (engineChanged) {
                ProcessorHolder.changeUploadEngine();
            }
        }
    }
}
