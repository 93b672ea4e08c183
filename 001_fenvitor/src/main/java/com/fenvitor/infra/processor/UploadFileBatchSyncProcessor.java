/*
 * Drains up to 1000 pending upload-file beans per run from the shared static QUEUE, groups them by
 * task id, and writes each group's state and multipart id in one batch call. Before each write,
 * RequestDataHelper is set to the UPLOAD_FILE logical table with that task id. After a successful
 * write, each bean in the group is passed to UploadFileStateUtils.removeRunning.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.LogicTableNameEnum;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IUploadFileService;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UploadFileBatchSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UploadFileBatchSyncProcessor.class);

    /**
     * Shared by producers and this processor. pollFirst never blocks, so an empty deque simply
     * ends the draining loop.
     */
    public static final LinkedBlockingDeque<UploadFileBean> QUEUE = new LinkedBlockingDeque<>();

    @Resource
    private IUploadFileService iUploadFileService;

    @Override
    public void run() {
        try {
            Map<String, List<UploadFileBean>> list = new HashMap<>();
            // 每次最多同步1000个文件
            for (int i = 0; i < 1000; i++) {
                UploadFileBean uploadFileBean = QUEUE.pollFirst();
                if (uploadFileBean == null) {
                    break;
                }

                String taskId = uploadFileBean.getTaskId();
                if (list.containsKey(taskId)) {
                    list.get(taskId).add(uploadFileBean);
                } else {
                    List<UploadFileBean> uploadFileBeans = new ArrayList<>();
                    uploadFileBeans.add(uploadFileBean);
                    list.put(taskId, uploadFileBeans);
                }
            }

            for (Map.Entry<String, List<UploadFileBean>> entry : list.entrySet()) {
                String taskId = entry.getKey();

                // Set once per group so that the batch write for that task id is routed with the
                // matching request data.
                RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);

                List<UploadFileBean> beans = entry.getValue();

                try {
                    iUploadFileService.batchUpdateStateAndMultipartId(beans);
                } catch (Exception e) {
                    log.error("Upload File Batch Sync error", e);
                    continue;
                }
                log.info("updateBatchById {}", beans);

                // Running entries are removed only after their rows are written. If a group's
                // write throws, the other groups are still written; that group's beans are not
                // put back on QUEUE.
                for (UploadFileBean bean : beans) {
                    UploadFileStateUtils.removeRunning(bean);
                }
            }
        } catch (Exception e) {
            log.error("Upload File Batch Sync error", e);
        }
    }
}
