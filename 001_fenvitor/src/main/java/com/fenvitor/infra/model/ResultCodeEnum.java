/*
 * Fixed table of numeric response codes, each paired with a default message. Callers either look
 * up an entry by number or render an entry's code as a short prefix. Numbers are grouped by area:
 * general errors below 100, then upload, download, parse and submit failures.
 */
package com.fenvitor.infra.model;

/**
 * 响应编码
 */
public enum ResultCodeEnum {

    SUCCESS(1, "Success"),
    MEDIA_TYPE_NOT_SUPPORTED(6, "Content-Type is not supported"),
    NO_PERMISSION(7, "no permission"),
    CODE(8, "code"),
    EXCEPTION(9, "Exception"),
    /**
     * The message is a format string with two %s slots, so callers must supply both values before
     * showing it.
     */
    INVALID_PARAMETER(10, "invalid parameter [%s]. %s"),
    UNAUTHORIZED(11, "Unauthorized"),
    RATE_LIMITER(12, "Too Many Requests"),
    METHOD_NOT_SUPPORTED(13, "Request method not supported"),

    SPLIT_TABLE(14, "split table"),
    PAGE_INDEX_OVERFLOW(15, "The page ID of the queried data cannot exceed 1000"),

    DIRECT_EXPORT_MESSAGE(16, "可直接在前端展示的消息"),
    PARTITION(17, "获取分区失败"),

    CREATE_UPLOAD_TASK_FAIL(100, "创建上传任务失败"),

    DOWNLOAD_RESULT_FILE_FAIL_ROOT_NOT_FOUND(110, "结果文件下载失败，根目录不存在"),
    DOWNLOAD_RESULT_FILE_FAIL_DISK_SIZE_NOT_ENOUGH(111, "结果文件下载失败，磁盘空间不足"),
    DOWNLOAD_RESULT_FILE_EXCEPTION(112, "结果文件下载异常"),

    RESOLVE_FAIL_COMMAND_FILE(150, "解析文件丢失"),
    RESOLVE_FAIL_COMMAND(151, "暂不支持解析当前类型文件"),
    RESOLVE_FAIL_SOFTWARE(152, "暂不支持软件类型"),
    RESOLVE_FAIL_CANCELED(153, "自行取消"),
    RESOLVE_FAIL_QUERY_JOB_TASK(154, "无法获取任务组信息"),

    SUBMIT_FAIL_TASK_NOT_FOUND(170, "任务提交失败，任务不存在"),
    SUBMIT_FAIL_RENDERER(171, "渲染器不匹配"),
    SUBMIT_FAIL_SUBMIT(173, "提交失败"),
    ;

    private final Integer code;
    private final String message;

    /**
     * Scans every entry in declaration order and returns the first whose code matches; an unknown
     * number such as 999 falls back to EXCEPTION, while a null argument throws
     * NullPointerException on code.equals.
     */
    public static ResultCodeEnum getResultCodeEnum(Integer code) {
        for (ResultCodeEnum codeEnum : ResultCodeEnum.values()) {
            if (code.equals(codeEnum.getCode())) return codeEnum;
        }
        return EXCEPTION;
    }

    /**
     * Builds a display prefix from the number, for example RATE_LIMITER (12) becomes "E12:".
     */
    public String stringCode(){
        return "E"+code+":";
    }

    ResultCodeEnum(final Integer code, final String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
