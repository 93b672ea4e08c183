/*
 * Runs the archiver at PathUtils.sevenZipExe with the a command, the target archive and each
 * source path as separate arguments, and succeeds only on exit code 0.
 */
package com.fenvitor.infra.utils;

import java.util.List;

public class CompressUtils {

    private CompressUtils() {
    }

    public static boolean compress(String target, List<String> sourceList) {
        String[] commandLine = new String[sourceList.size() + 3];
        commandLine[0] = PathUtils.sevenZipExe();
        commandLine[1] = "a";
        commandLine[2] = target;
        int size = sourceList.size();
        for (int i = 0; i < size; i++) {
            commandLine[i + 3] = sourceList.get(i);
        }
        return ProcessUtils.exec(commandLine) == 0;
    }

}
