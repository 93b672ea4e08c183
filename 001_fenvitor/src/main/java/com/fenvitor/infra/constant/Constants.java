/*
 * Gathers numeric and text codes for upload, download and generic task stages and states, file
 * states, file classes and upload-file remarks. Each group sits in its own nested class, so equal
 * names can carry different values in different groups.
 */
package com.fenvitor.infra.constant;

public class Constants {
    /**
     * 180 × 24 × 3600 × 1000 = 15,552,000,000, so read as milliseconds this is 180 days rather
     * than an exact half calendar year.
     */
    public static final long HALF_YEAR_TIME = 15552000000L;

    /**
     * The leading space lets it be appended directly to a date string to mark the last second of
     * that day.
     */
    public static final String END_TIME = " 23:59:59";

    /**
     * Stage codes leave a gap (1 then 4), so stages must be compared by these names, not by
     * counting.
     */
    public static final class UploadTaskStage {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int UPLOAD = 4;
    }

    public static final class UploadTaskState {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STATE_";
        public static final int PREPARE = 0;
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
        /**
         * 99 sits apart from the 0–6 lifecycle values above, so range checks over 0–6 do not
         * include it.
         */
        public static final int IDEMPOTENT = 99;
    }

    public static final class DownloadTaskStage {
        public static final String CODE_PREFIX = "DOWNLOAD_TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int DOWNLOAD = 4;
    }

    /**
     * Unlike UploadTaskState there is no PREPARE (0); values 1–6 match UploadTaskState and
     * TaskState.
     */
    public static final class DownloadTaskState {
        public static final String CODE_PREFIX = "DOWNLOAD_TASK_STATE_";
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
    }

    /**
     * Grouped by hundreds: 1xx in progress, 2xx succeeded, 3xx failed, so code / 100 gives the
     * group, e.g. 302 / 100 = 3.
     */
    public static final class UploadFileState {
        public static final String CODE_PREFIX = "UPLOAD_FILE_STATE_";
        public static final int UPLOADING = 100;
        public static final int JOIN_QUEUE = 101;
        public static final int QUEUE = 102;
        public static final int SYNC = 103;
        public static final int PAUSED = 104;
        public static final int SUCCESS = 200;
        public static final int SUCCESS_INSTANT = 201;
        public static final int FAILURE_UNKNOWN = 300;
        public static final int FAILURE_NOT_FOUND = 301;
        public static final int FAILURE_CALC_HASH = 302;
        public static final int FAILURE_REMOTE_SYNC = 303;
    }

    public static final class DownloadFileState {
        public static final String CODE_PREFIX = "DOWNLOAD_FILE_STATE_";
        /**
         * QUEUE here is 100 and PAUSED is 102, while UploadFileState uses 102 and 104, so upload
         * and download file codes must not be mixed.
         */
        public static final int QUEUE = 100;
        public static final int JOIN_QUEUE = 101;
        public static final int PAUSED = 102;
        public static final int ING = 103;
        public static final int SUCCESS = 200;
        public static final int FAILURE_UNKNOWN = 300;
    }

    /**
     * 1 结果文件 4 资源文件
     **/
    public static final class FileClassify {
        public static final int RESULT_FILE = 1;
        public static final int RESOURCE_FILE = 4;
    }

    public static final class TaskStage {
        public static final String CODE_PREFIX = "TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int ING = 2;
    }

    public static final class TaskState {
        public static final String CODE_PREFIX = "TASK_STATE_";
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
    }

    /**
     * Fixed remark texts; code that compares remarks by equality depends on this exact wording,
     * including case.
     */
    public static class UploadFileRemark {
        public static final String RESET_UPLOAD_BY_MODIFIED = "reset upload by modified";
        public static final String NOT_SUPPORT_SYMBOLIC_LINK = "Not Support Symbolic Link";
        public static final String NOT_SUPPORT_FILE_TYPE = "Not Support File Type";
        public static final String FILE_CHANGE_TO_DIRECTORY = "file change to Directory";
    }


}
