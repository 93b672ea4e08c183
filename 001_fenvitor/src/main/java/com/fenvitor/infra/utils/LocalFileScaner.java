/*
 * Turns one local path into an entry of an upload walk model. Directories are added as paths.
 * Regular files become queued upload beans carrying size, times and a hash. Symbolic links, other
 * file types, missing files and read errors become beans in a failure state with a remark. walk
 * lists one directory level and feeds each child through add.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileScaner {
    private static final Logger log = LoggerFactory.getLogger(LocalFileScaner.class);

    private LocalFileScaner() {
    }


    public static void add(UploadFileWalkModel walkModel, String filePath) {
        try {
            Path target = Paths.get(filePath).toAbsolutePath().normalize();

            // NOFOLLOW_LINKS makes a link report its own attributes. Without it, isSymbolicLink
            // could never be true and links would be read as their targets.
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

            long size = attrs.size();
            boolean isDirectory = attrs.isDirectory();
            boolean regularFile = attrs.isRegularFile();
            boolean symbolicLink = attrs.isSymbolicLink();
            FileTime lastModifiedTime = attrs.lastModifiedTime();
            FileTime lastAccessTime = attrs.lastAccessTime();

            if (isDirectory) {
                // A directory is only recorded here and not descended into; walk itself reads just
                // one level.
                walkModel.add(target);
                return;
            }

            if (regularFile) {
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                // Queued beans store the normalized absolute path, while the failure beans below
                // keep filePath as it was given.
                uploadFileBean.setPath(target.toString());
                uploadFileBean.setState(UploadFileState.QUEUE);
                // Any exception thrown while hashing lands in the general catch and yields a
                // FAILURE_UNKNOWN bean.
                SimpleHashUtils.calc(uploadFileBean);
                walkModel.add(uploadFileBean);
                return;
            }

            if (symbolicLink) {
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("1");
                walkModel.add(uploadFileBean);
                return;
            }

            // 其他文件类型
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
            uploadFileBean.setHashType("1");
            walkModel.add(uploadFileBean);
        }catch (NoSuchFileException e) {
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(UploadFileState.FAILURE_NOT_FOUND);
            uploadFileBean.setRemark("文件不存在");
            uploadFileBean.setHashType("1");
            walkModel.add(uploadFileBean);
            return;
        }
        catch (Exception e) {
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
            // The remark is the exception's message and may be null.
            uploadFileBean.setRemark(e.getMessage());
            uploadFileBean.setHashType("1");
            walkModel.add(uploadFileBean);
        }
    }

    public static void walk(UploadFileWalkModel walkModel, Path root) {
        // try-with-resources closes the directory handle. After an error, the entries already
        // added stay in the model and the failure is only logged.
        try (Stream<Path> paths = Files.list(root)) {
            paths.forEach(path -> add(walkModel, path.toString()));
        } catch (Exception e) {
            log.error("迭代目录【{}】时出现未知异常", root, e);
        }
    }
}
