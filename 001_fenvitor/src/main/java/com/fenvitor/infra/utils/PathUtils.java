/*
 * Builds the paths the transporter uses under the directory named by the "appdata" environment
 * variable. Most live below root(), inside a per-user folder named from the current user id and
 * mode. Several methods also create the parent directories as a side effect of returning a path.
 * ascp and sevenZipExe resolve against the static workingDir, which must be set before either is
 * called.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.updater.ReleaseVersion;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtils {
    /**
     * The index and 7z paths sit under "Local/xmax-transporter", while root() and the checkpoint
     * paths use "Local/xneo-transporter".
     */
    private static final String INDEX_DIR_ROOT = "Local/xmax-transporter/index";
    private static final String SEVEN_ZIP_DIR_ROOT = "Local/xmax-transporter/7z";
    private static final String INDEX_FILE_SUFFIX = ".index";
    private static final String SEVEN_ZIP_FILE_SUFFIX = ".7z";

    public static String workingDir;

    private PathUtils() {

    }

    public static Path root() {
        // If "appdata" is unset, getenv returns null and Paths.get throws NullPointerException, so
        // every method here depends on it.
        return Paths.get(System.getenv("appdata"), "Local/xneo-transporter");
    }

    public static Path userRoot() {
        // The folder is named "<currentUserId>_<mode>", so changing the user or the mode moves
        // every path below it.
        return Paths.get(root().toString(), GlobalConfig.currentUserId + "_" + GlobalConfig.mode);
    }

    public static Path index(UploadTaskBean uploadTaskBean) {
        return Paths.get(System.getenv("appdata"), INDEX_DIR_ROOT, uploadTaskBean.getId() + INDEX_FILE_SUFFIX);
    }

    public static Path sevenZipPath(UploadTaskBean uploadTaskBean) {
        return Paths.get(System.getenv("appdata"), SEVEN_ZIP_DIR_ROOT, uploadTaskBean.getId() + SEVEN_ZIP_FILE_SUFFIX);
    }

    public static Path checkpointFile(UploadFileBean uploadFileBean) {
        Path target = Paths.get(System.getenv("appdata"), "Local/xneo-transporter",
                GlobalConfig.currentUserId + "_" + GlobalConfig.mode,
                "checkpoint",
                uploadFileBean.getTaskId() + "_" + uploadFileBean.getId() + ".uucp"
        );
        // The checkpoint directory is created on each call; the return value of mkdirs is not
        // checked.
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static Path checkpointFile(DownloadFileBean downloadFileBean) {
        Path target = Paths.get(System.getenv("appdata"), "Local/xneo-transporter",
                GlobalConfig.currentUserId + "_" + GlobalConfig.mode,
                "checkpoint",
                "download_" + downloadFileBean.getTaskId() + "_" + downloadFileBean.getId() + ".uucp"
        );
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static String ascp() {
        // The path is relative to workingDir, stepping up to a sibling aspera folder.
        return Paths.get(workingDir, "../aspera/bin/ascp.exe").toString();
    }

    public static String ascpLogPath() {
        String appdata = System.getenv("appdata");
        // The folder name comes from isNetDiskMode as "NET_DISK" or "COMMON" rather than from
        // GlobalConfig.mode, so it can differ from the userRoot folder.
        String userSpace = GlobalConfig.currentUserId + "_" + (GlobalConfig.isNetDiskMode() ? "NET_DISK" : "COMMON");
        return Paths.get(appdata, "Local/xneo-transporter/", userSpace, "logs").toString();
    }

    public static Path resolveCommandLine() {
        return Paths.get(root().toString(), "scripts/commandLine.json");
    }

    public static Path resolveFile(String order) {
        Path target = Paths.get(userRoot().toString(), "resolve", order + ".txt");
        // Asking for the path also creates the "resolve" folder under the user root.
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static Path resolveFiles(String order) {
        Path target = Paths.get(userRoot().toString(), "resolve", order + "_files.txt");
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static Path scriptUpdateTmp(ReleaseVersion releaseVersion, String path) {
        Path target = Paths.get(root().toString(), "soft",
                releaseVersion.getProfile(), releaseVersion.getSoftwareId().toString(), releaseVersion.getVersion(), path);
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static Path scriptPath(String path) {
        Path target = Paths.get(root().toString(), path);
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static String sevenZipExe() {
        return Paths.get(workingDir, "7z\\7za.exe").toString();
    }
}
