/*
 * Base for upload runnables that share the task bean, the two services and a cancel flag, and
 * holds the hash steps subclasses run before an upload. calcSimpleHash reads attributes without
 * following links and, for a regular file, refreshes size and times before filling in the simple
 * hash; calcHash computes MD5 through calcDigitalHash. Neither method throws on an Exception: each
 * failure is written onto the bean as FAILURE_CALC_HASH with a remark, and callers find it by
 * checking the state afterwards.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.SimpleHashUtils;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UploadTaskProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UploadTaskProcessor.class);

    protected final UploadTaskBean uploadTaskBean;

    protected final IUploadTaskService iUploadTaskService;

    protected final IUploadFileService iUploadFileService;

    /**
     * true，需要继续处理；false，当前运行的任务需要取消
     */
    protected AtomicBoolean runnable;

    public UploadTaskProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService,
                               IUploadFileService iUploadFileService) {
        this.uploadTaskBean = uploadTaskBean;
        this.iUploadTaskService = iUploadTaskService;
        this.iUploadFileService = iUploadFileService;
    }

    /**
     * True once the flag has been cleared, meaning the current work should stop.
     */
    protected boolean isInterrupt() {
        return !runnable.get();
    }

    /**
     * 算法配置
     *
     * @return true:使用 simple 算法, false:使用摘要算法
     */
    public boolean isSimpleAlgorithm() {
        // A set MD5Check flag selects MD5; a cleared one selects the simple hash.
        return !GlobalConfig.MD5Check.get();
    }

    /**
     * 计算 simple file hash
     *
     * @param uploadFileBean 上传文件对象
     */
    public void calcSimpleHash(UploadFileBean uploadFileBean) {
        try {
            log.info("start calc Simple hash for file {}", uploadFileBean.getPath());
            // The path is made absolute and normalized before its attributes are read, those of a
            // link itself rather than of its target.
            Path target = Paths.get(uploadFileBean.getPath()).toAbsolutePath().normalize();
            BasicFileAttributes basicFileAttributes = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            //是目录
            boolean isDirectory = basicFileAttributes.isDirectory();
            //普通文件
            boolean regularFile = basicFileAttributes.isRegularFile();
            boolean symbolicLink = basicFileAttributes.isSymbolicLink();
            // Only regular files get new size, times and simple hash; directories, links and other
            // types are marked failed with hashType "1" and keep their old size and times.
            if (regularFile) {
                //文件大小
                long size = basicFileAttributes.size();
                //修改时间
                FileTime lastModifiedTime = basicFileAttributes.lastModifiedTime();
                //最后一次访问时间
                FileTime lastAccessTime = basicFileAttributes.lastAccessTime();

                // Times are kept in milliseconds; UploadProcessor.checkModified later compares
                // size and modify time against these values.
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                //计算 Simple Hash
                SimpleHashUtils.calc(uploadFileBean);
            } else {
                if (isDirectory) {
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
            }
        } catch (NoSuchFileException ex) {
            // The missing file's path message is prefixed so the saved remark shows the file is
            // gone.
            String message = "NoSuchFile: " + ex.getMessage();
            log.error("re calc file simple hash error, NoSuchFileException: {}", message);

            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(message);
            uploadFileBean.setHashType("1");
        } catch (Exception ex) {
            log.error("re calc file simple hash error", ex);

            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            String message = ex.getMessage();
            // Some exceptions have no message, so "error" stands in to keep the remark non-null.
            uploadFileBean.setRemark(message == null ? "error" : message);
            uploadFileBean.setHashType("1");
        }
    }

    /**
     * 计算摘要算法
     *
     * @param uploadFileBean 上传文件对象
     */
    public void calcHash(UploadFileBean uploadFileBean) {
        try {
            log.info("task [{}] start calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);

            Path target = Paths.get(uploadFileBean.getPath());

            //hashType "2" 为 MD5
            uploadFileBean.setHashType("2");
            // hashType is set to "2" before hashing, so it stays "2" even if hashing fails; the
            // failure shows only in state and remark.
            calcDigitalHash(uploadFileBean, target);

            log.info("task [{}] end calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);
        } catch (Exception ex) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(ex.getMessage());
            log.error("task [{}] calc hash for file {} error", uploadTaskBean.getId(), uploadFileBean, ex);
        }
    }

    /**
     * Stores the MD5 of the file content as the hash; an IOException leaves the old hash in place
     * and marks the bean failed with the exception message.
     */
    public void calcDigitalHash(UploadFileBean uploadFileBean, final Path target) {
        try {
            String hash = MD5Utils.calc(target);
            uploadFileBean.setHash(hash);
        } catch (IOException e) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(e.getMessage());
        }
    }


    //<editor-fold desc="getter/setter">

    public UploadTaskBean getUploadTaskBean() {
        return uploadTaskBean;
    }

    public AtomicBoolean getRunnable() {
        return runnable;
    }

    /**
     * The flag is kept by reference, so clearing the given AtomicBoolean elsewhere stops this
     * processor at its next check.
     */
    public void setRunnable(final AtomicBoolean runnable) {
        this.runnable = runnable;
    }

    //</editor-fold>
}
