/*
 * Runs once the Spring context is ready. It copies configured flags into GlobalConfig, publishes
 * beans through StaticObjects for static callers, calls the resume methods of the upload,
 * download, net-disk and resolve managers, and schedules the periodic processors on one shared
 * pool. The flags and static holders are filled before iSystemService.init() and the resume calls,
 * so those steps already see them. setApplicationContext stores the context in CONTEXT, which
 * getCurrentProfiles reads.
 */
package com.fenvitor.infra.conf;

import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.infra.processor.AutoDispatchProcessor;
import com.fenvitor.infra.processor.KeepAliveProcessor;
import com.fenvitor.infra.processor.MessageQueueReader;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.processor.StateSyncProcessor;
import com.fenvitor.infra.processor.UploadFileBatchSyncProcessor;
import com.fenvitor.infra.updater.ScriptUpdater;
import com.fenvitor.infra.utils.Base64Utils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.service.ISystemService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class StartupConfig implements CommandLineRunner, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(StartupConfig.class);

    /**
     * Static so code outside Spring can reach the context; volatile so the double-checked write in
     * setApplicationContext is seen by other threads.
     */
    public static volatile ApplicationContext CONTEXT;

    /**
     * Seven threads serve at most five tasks scheduled here. The script updater (partner only) and
     * the message queue reader (non-partner, outside net-disk mode) are never both scheduled, and
     * four processors are scheduled in every mode.
     */
    ScheduledExecutorService service = Executors.newScheduledThreadPool(7,
            new NamedThreadFactory("ScheduledExecutorService"));

    @Resource
    private StateSyncProcessor stateSyncProcessor;
    @Resource
    private IUploadManager iUploadManager;
    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private IdentityInformationHolder identityInformationHolder;
    @Resource
    private XneoApi xneoApi;
    @Resource
    private ISystemService iSystemService;
    /**
     * Base64 text; the empty default makes run() skip decoding.
     */
    @Value("${transmit.format:}")
    private String transmitFormat;
    @Value("${transmit.internal:false}")
    private boolean internalTransmit;
    @Value("${compress:false}")
    private boolean compress;
    @Value("${parallelPerFile:4}")
    private int parallelPerFile;
    @Value("${clearResultZipFile:true}")
    private boolean clearResultZipFile;
    @Resource
    private TransporterSelector transporterSelector;

    @Resource
    private INetDiskManager iNetDiskManager;

    @Resource
    private HippoApi hippoApi;

    @Resource
    private KeepAliveProcessor keepAliveProcessor;

    @Resource
    private UploadFileBatchSyncProcessor uploadFileBatchSyncProcessor;

    @Resource
    private TransporterApi transporterApi;

    @Resource
    private IResolveTaskManager resolveTaskManager;
    @Resource
    private XneoConsoleApi xneoConsoleApi;
    @Resource
    private ScriptUpdater scriptUpdater;
    @Resource
    private AutoDispatchProcessor autoDispatchProcessor;

    @Resource
    private MessageQueueReader messageQueueReader;

    @Override
    public void run(String... args) throws Exception {
        // Only the first active profile is checked; with none active this is not production.
        // CONTEXT is set before run() is called.
        GlobalConfig.productionEnvironment = getCurrentProfiles().length > 0 && "prod".equals(getCurrentProfiles()[0]);
        GlobalConfig.internalTransmit = internalTransmit;
        GlobalConfig.compress = compress;
        GlobalConfig.parallelPerFile = parallelPerFile;
        GlobalConfig.clearResultZipFile = clearResultZipFile;
        if (StringUtils.isNotBlank(transmitFormat)) {
            try {
                GlobalConfig.transmitFormat = Base64Utils.decode(transmitFormat);
            } catch (Exception e) {
                // A decode failure is only logged, so startup continues and
                // GlobalConfig.transmitFormat keeps its earlier value.
                log.error("transmitFormat init error", e);
            }
        }
        // isPartner and currentUserId are read here, not set, so they must hold their values
        // before run() starts. The updater first runs after 1 second, then 600 seconds after each
        // run ends.
        if (GlobalConfig.isPartner)
            service.scheduleWithFixedDelay(scriptUpdater, 1, 600, TimeUnit.SECONDS);
        identityInformationHolder.setCurrentUserId(GlobalConfig.currentUserId);
        StaticObjects.transporterSelector = transporterSelector;
        StaticObjects.xneoApi = xneoApi;
        StaticObjects.identityInformationHolder = identityInformationHolder;
        StaticObjects.hippoApi = hippoApi;
        StaticObjects.transporterApi = transporterApi;
        StaticObjects.xneoConsoleApi = xneoConsoleApi;
        StaticObjects.iDownloadManager = iDownloadManager;
        iSystemService.init();
        // Net-disk mode resumes only the net-disk workspace. Otherwise the upload and download
        // workspaces resume, and non-partner runs also poll the message queue 5 seconds in, then
        // 30 seconds after each poll ends.
        if (GlobalConfig.isNetDiskMode()) {
            iNetDiskManager.resumeWorkspace(GlobalConfig.currentUserId);
        } else {
            iUploadManager.resumeWorkspace(GlobalConfig.currentUserId);
            iDownloadManager.resumeWorkspace();
            if (!GlobalConfig.isPartner)
                service.scheduleWithFixedDelay(messageQueueReader, 5, 30, TimeUnit.SECONDS);
        }
        // These four run in every mode. For example, state sync starts 5 seconds in and then waits
        // 5 seconds after each finished run, so runs of the same task never overlap.
        service.scheduleWithFixedDelay(stateSyncProcessor, 5, 5, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(keepAliveProcessor, 10, 600, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(uploadFileBatchSyncProcessor, 10, 2, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(autoDispatchProcessor, 5, 2, TimeUnit.SECONDS);
        resolveTaskManager.resumeWorkSpace();
        ProcessorHolder.startResolve(resolveTaskManager);
        // Assigned only after the resumes and scheduling above, so those steps see the value
        // PathUtils.workingDir held before.
        PathUtils.workingDir = workingDir();
        log.info("Startup init success by workspace {}", PathUtils.workingDir);
    }

    /**
     * Takes the parent of the runtime's native-library directory and keeps it when that path
     * contains "transmit", else falls back to the process working directory. For example, a
     * library path of /app/transmit/jre/bin gives /app/transmit/jre.
     */
    String workingDir() {
        String workingDir = Paths.get(System.getProperty("sun.boot.library.path")).getParent().toString();
        if (workingDir.contains("transmit"))
            return workingDir;
        else
            return System.getProperty("user.dir");
    }

    /**
     * Reads CONTEXT without a null check, so it relies on setApplicationContext having run first.
     */
    public String[] getCurrentProfiles() {
        return CONTEXT.getEnvironment().getActiveProfiles();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Only the first context passed in is kept; the lock-free outer check skips synchronizing
        // once CONTEXT is set.
        if (CONTEXT == null) {
            synchronized (StartupConfig.class) {
                if (CONTEXT == null) {
                    CONTEXT = applicationContext;
                }
            }
        }
    }
}
