/*
 * Dispatches the pending upload records of one net-disk task. It lists them from
 * IUploadFileService in batches, hashes the records that need it, and stores either the new hash
 * or a failure state. It then splits the rest into records that
 * UploadFileUtils.instantTransmission accepts and records handed to NetDiskProcessorHolder.upload.
 * GlobalConfig.MD5Check chooses the hash: SimpleHashUtils over file attributes when it is off, and
 * MD5Utils over the file contents when it is on. The shared runnable flag is read before the run
 * and before each batch, so clearing it stops dispatch between batches, not inside one.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.ClientHolder;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.SimpleHashUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IUploadFileService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds the constructor from the instance fields in declaration order, so reordering these
 * fields changes the constructor's parameter order.
 */
@AllArgsConstructor
public class NetDiskDispatchUploadResourceProcessor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(NetDiskDispatchUploadResourceProcessor.class);
    private final INetDiskManager iNetDiskManager;
    private final NetDiskTaskBean taskBean;
    private final IUploadFileService iUploadFileService;
    private final AtomicBoolean runnable;

    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {

        if (isInterrupt()) {
            return;
        }
        String taskId = taskBean.getId();

        try {
            log.info("task [{}] start dispatcher", taskId);
            // ClientHolder.create runs for the task's farm before any batch is processed.
            ClientHolder.create(taskBean.getFarmId());

            // With MD5Check off, a single pass lists up to 1000 records per batch with no size
            // limit. With it on, the first pass uses a sizeLimit of 10485760 (10 × 1024 × 1024) in
            // batches of 1000. A second pass then takes one record per batch with no limit, and
            // every listed record is rehashed.
            if (isSimpleAlgorithm()) {
                process(null, 1000, false);
            } else {
                process(10485760L, 1000, true);
                process(null, 1, true);
            }

            log.info("task [{}] end dispatcher", taskId);

        } catch (Exception e) {
            log.error("task [{}] dispatcher error", taskId, e);

        }

    }

    /**
     * Repeats while a batch comes back full, that is, its listed size equals limit, files that
     * failed hashing included. A shorter batch ends the loop, and an empty listing is logged as a
     * warning.
     */
    void process(Long sizeLimit, int limit, boolean calcHash) {
        String taskId = taskBean.getId();
        List<UploadFileBean> uploadFileBeanList = null;
        int listed;
        do {
            if (isInterrupt()) {
                return;
            }
            uploadFileBeanList = iUploadFileService.listForUpload(taskId, sizeLimit, limit);

            if (CollectionUtils.isEmpty(uploadFileBeanList)) {
                log.warn("task [{}] dispatcher error, upload list is empty", taskId);
                break;
            }

            listed = uploadFileBeanList.size();
            log.info("task [{}] dispatcher, upload list size {}", taskId, listed);
            List<Integer> failureList = new ArrayList<>();
            for (UploadFileBean uploadFileBean : uploadFileBeanList) {
                // Without calcHash, only records whose stored hash is not 32 characters long, or
                // that were reset because the file was modified, are rehashed. With calcHash,
                // every record is rehashed.
                if (uploadFileBean.getHash().length() != 32 || Objects.equals(uploadFileBean.getRemark(), UploadFileRemark.RESET_UPLOAD_BY_MODIFIED) || calcHash) {
                    if (calcHash) {
                        calcHash(uploadFileBean);
                    } else {
                        calcSimpleHash(uploadFileBean);
                    }
                    // The hash helpers change the state only on failure, so a state still QUEUE
                    // means success. A failed record has its state and remark persisted and is
                    // collected for removal.
                    if (Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                        iUploadFileService.updateHash(uploadFileBean);
                    } else {
                        iUploadFileService.updateStateAndRemark(uploadFileBean);
                        failureList.add(uploadFileBean.getId());
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(failureList)) {
                // Failed records are dropped before transmission, but listed keeps the pre-filter
                // size. A batch of 1000 with 3 failures sends 997 records on and still loops.
                uploadFileBeanList = uploadFileBeanList.stream().filter(v -> !failureList.contains(v.getId())).collect(Collectors.toList());
            }
            List<Integer> ids = UploadFileUtils.instantTransmission(taskId, taskBean.getFarmId(), uploadFileBeanList, taskBean);
            if (CollectionUtils.isNotEmpty(ids)) {
                iUploadFileService.instantTransmissionSuccess(taskId, ids);
            }
            // Records not returned by instantTransmission are marked JOIN_QUEUE in one batch
            // update. Each then gets the same state in memory and is dispatched.
            List<Integer> uploadIds = uploadFileBeanList.stream().filter(elem -> !ids.contains(elem.getId())).map(UploadFileBean::getId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(uploadIds)) {
                iUploadFileService.batchUpdateState(taskId, uploadIds, UploadFileState.JOIN_QUEUE);
                for (UploadFileBean uploadFileBean : uploadFileBeanList) {
                    if (ids.contains(uploadFileBean.getId())) {
                        continue;
                    }
                    uploadFileBean.setState(UploadFileState.JOIN_QUEUE);
                    NetDiskProcessorHolder.upload(uploadFileBean, taskBean, iNetDiskManager, iUploadFileService);
                }
            }
        } while (listed == limit);
    }

    /**
     * Reads attributes without following links, so a symbolic link is seen as a link and not as
     * its target. For a regular file, it copies size, modify time and access time into the bean
     * before SimpleHashUtils.calc. Every other case, and any exception such as a missing file,
     * sets FAILURE_CALC_HASH, a remark and hash type 1.
     */
    void calcSimpleHash(UploadFileBean uploadFileBean) {
        try {
            log.info("start calc Simple hash for file {}", uploadFileBean.getPath());
            Path target = Paths.get(uploadFileBean.getPath()).toAbsolutePath().normalize();
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            boolean isDirectory = attrs.isDirectory();
            boolean regularFile = attrs.isRegularFile();
            boolean symbolicLink = attrs.isSymbolicLink();
            if (regularFile) {
                long size = attrs.size();
                FileTime lastModifiedTime = attrs.lastModifiedTime();
                FileTime lastAccessTime = attrs.lastAccessTime();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                SimpleHashUtils.calc(uploadFileBean);
            } else if (isDirectory) {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.FILE_CHANGE_TO_DIRECTORY);
                uploadFileBean.setHashType("1");
            } else if (symbolicLink) {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("1");
            } else {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
                uploadFileBean.setHashType("1");
            }

        } catch (Exception ex) {
            log.error("re calc file simple hash error", ex);
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(ex.getMessage() == null ? "" : ex.getMessage());
            uploadFileBean.setHashType("1");
        }
    }

    /**
     * Sets hash type 2 before hashing, so a failed record keeps type 2. Exceptions that
     * calcDigitalHash lets through, such as an invalid path string, set FAILURE_CALC_HASH here
     * with the message as remark.
     */
    public void calcHash(UploadFileBean uploadFileBean) {
        String taskId = taskBean.getId();
        try {
            log.info("task [{}] start calc hash for file {}", taskId, uploadFileBean);

            final Path target = Paths.get(uploadFileBean.getPath());
            uploadFileBean.setHashType("2");
            calcDigitalHash(uploadFileBean, target);

            log.info("task [{}] end calc hash for file {}", taskId, uploadFileBean);

        } catch (Exception ex) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(ex.getMessage() == null ? "" : ex.getMessage());
            log.error("task [{}] calc hash for file {} error", taskId, uploadFileBean, ex);
        }
    }


    /**
     * The hash is stored only when MD5Utils.calc returns. An IOException keeps the old hash and
     * sets FAILURE_CALC_HASH.
     */
    void calcDigitalHash(UploadFileBean uploadFileBean, final Path target) {
        String hash = null;
        try {
            hash = MD5Utils.calc(target);
            uploadFileBean.setHash(hash);
        } catch (IOException e) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Reads the global flag on each run, so a change applies to the next dispatch.
     */
    boolean isSimpleAlgorithm() {
        return !GlobalConfig.MD5Check.get();
    }
}
