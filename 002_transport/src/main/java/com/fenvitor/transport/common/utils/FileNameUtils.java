/*
 * Picks a path to save to without overwriting. It returns the given name if nothing exists there;
 * otherwise it returns the first name(n).ext in the same folder that does not exist, with n
 * counting up from 1.
 */
package com.fenvitor.transport.common.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileNameUtils {
    public static Path generateUniqueName(String fileName){
        Path path = Paths.get(fileName);
        // 如果文件不存在，直接返回
        if (!Files.exists(path)){
            return path;
        }
        // 否则生成唯一文件名
        String folder = path.getParent() == null ? "" : path.getParent().toString();
        String name = path.getFileName().toString();
        // Splits at the last dot: archive.tar.gz gives archive.tar and .gz, so the first candidate
        // is archive.tar(1).gz; a name with no dot gets an empty extension, giving name(1).
        String ext = getExtension(name);
        String fileNameWithoutExt = getName(name);
        int count = 1;
        while (true) {
            // 生成新的文件名，例如 test(1).txt
            String newFileName = String.format("%s(%d)%s", fileNameWithoutExt, count, ext);
            path = Paths.get(folder, newFileName);
            // 直到找到不存在的文件名为止
            if (!Files.exists(path)) {
                break;
            }
            count++;
        }
        return path;
    }

    private static String getName(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i == -1 ? fileName : fileName.substring(0, i);
    }

    private static String getExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i == -1 ? "" : fileName.substring(i);
    }
}
