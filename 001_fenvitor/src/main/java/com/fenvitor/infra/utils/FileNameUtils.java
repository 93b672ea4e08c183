/*
 * Derives file names and collision-free paths from a path string. Name and extension are split at
 * the last dot, so "archive.tar.gz" gives "archive.tar" and ".gz". generateUniqueName and
 * downloadTmpPath rebuild names from these two parts.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileNameUtils {

    public static String fileName(String originalPath) {
        Path target = Paths.get(originalPath);
        return target.getFileName().toString();
    }

    public static String baseName(String originalPath) {
        Path target = Paths.get(originalPath);
        String baseName = target.getFileName().toString();
        return getName(baseName);
    }

    public static Path generateUniqueName(String originalPath) {
        Path target = Paths.get(originalPath);
        if (!Files.exists(target)) return target;

        String parent = target.getParent().toString();
        String baseName = target.getFileName().toString();
        String extension = getExtension(baseName);
        String name = getName(baseName);

        int counter = 1;
        while (true) {
            // If "a.txt" exists, this tries "a_1.txt", then "a_2.txt", and so on, returning the
            // first one not on disk.
            String newName = String.format("%s_%d%s", name, counter, extension);
            target = Paths.get(parent, newName);
            if (!Files.exists(target)) {
                return target;
            }
            counter++;
        }
    }

    private static String getName(String path) {
        int dotIndex = path.lastIndexOf('.');
        return dotIndex == -1 ? path : path.substring(0, dotIndex);
    }

    private static String getExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        return dotIndex == -1 ? "" : path.substring(dotIndex);
    }

    public static Path downloadTmpPath(DownloadFileBean downloadFileBean, Path originalPath) {
        String fileName = originalPath.getFileName().toString();
        String extension = getExtension(fileName);
        // The MD5Utils.calc value of the bean id goes between name and extension, so two downloads
        // of one file name get different temp files.
        String name = FileNameUtils.getName(fileName) + "_" + MD5Utils.calc("" + downloadFileBean.getId()) + extension;

        return Paths.get(originalPath.getParent().toString(), name);
    }
}
