package com.fenvitor.infra.updater;

import java.util.List;

import lombok.Data;

/**
 * policy.json of a release: the files it holds, each with its path and MD5 digest.
 */
@Data
public class Policy {

    private List<File> files;

    @Data
    public static class File {
        private String path;
        private String md5;
    }
}
