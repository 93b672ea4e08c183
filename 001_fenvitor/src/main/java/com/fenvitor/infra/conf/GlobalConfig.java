/*
 * Holds process-wide settings in mutable static fields that other code reads and writes directly.
 * Helpers derive the download root, the net disk mode and the region flag from them; only
 * asperaEnabled and MD5Check are atomic.
 */
package com.fenvitor.infra.conf;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

@Data
public class GlobalConfig {
    public static boolean productionEnvironment;
    public static String transmitFormat;
    public static AtomicBoolean asperaEnabled = new AtomicBoolean(false);
    public static AtomicBoolean MD5Check = new AtomicBoolean(false);
    public static boolean internalTransmit;
    /**
     * 下载根目录
     */
    public static String downloadRoot = isNetDiskMode() ?
            Paths.get(System.getProperty("user.home"), "/Documents/XneoNetdisk/{1}")
                    .toString() : Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/{1}")
            .toString();
    public static String mode;
    public static String currentUserId;
    public static String region;
    public static boolean isPartner = false;
    public static int availableProcessors = Runtime.getRuntime().availableProcessors();
    public static boolean compress;
    public static int parallelPerFile = 4;
    public static boolean clearResultZipFile;

    private GlobalConfig() {
    }

    public static boolean isCompress() {
        return compress;
    }

    public static boolean isNetDiskMode() {
        return "NET_DISK".equals(mode);
    }

    /**
     * Turns backslashes into slashes and strips the placeholders {1} to {5} along with any slash
     * after them, so C:\Users\a\Documents\XneoYs\{1} becomes C:/Users/a/Documents/XneoYs/.
     */
    public static String downloadRoot() {
        var root = downloadRoot.replace("\\", "/");
        for (var path : new String[]{"{1}/", "{1}", "{2}/", "{2}", "{3}/", "{3}", "{4}/", "{4}", "{5}/", "{5}"}) {
            root = root.replace(path, "");
        }
        return root;
    }

    /**
     * mode is declared after downloadRoot, so the field's own initializer always sees mode as null
     * and picks the XneoYs path; calling this after mode is set derives the path again.
     */
    public static String initDownloadRoot() {
        downloadRoot = isNetDiskMode() ?
                Paths.get(System.getProperty("user.home"), "/Documents/XneoNetdisk/{1}")
                        .toString() : Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/{1}")
                .toString();
        return downloadRoot;
    }

    /**
     * Any region other than "1", null included, counts as oversea.
     */
    public static boolean isOversea() {
        return !"1".equals(region);
    }
}
