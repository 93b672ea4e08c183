/*
 * Defines the fixed set of user-facing job operations, covering analysis, upload, render, history
 * and download actions, as constants that each carry an integer code and a Chinese display label.
 * Codes run from 0 to 50 without gaps, one per constant in declaration order.
 */
package com.fenvitor.infra.api.hippo.supports;

public enum OperationTypeEnum {
    SUBMIT_RENDER(0, "提交渲染"),
    RESTART_ANALYSIS(1, "重新解析"),
    ANALYSIS_PRIORITY_ADJUST(2, "解析优先级调整"),
    PAUSE_ANALYSIS(3, "暂停解析"),
    RESUME_ANALYSIS(4, "继续解析"),
    CANCEL_ANALYSIS(5, "取消解析"),
    DELETE_ANALYSIS_JOB(6, "删除解析任务"),
    PAUSE_UPLOAD(7, "暂停上传"),
    RESUME_UPLOAD(8, "继续上传"),
    CANCEL_UPLOAD(9, "取消上传"),
    UPLOAD_PRIORITY_ADJUST(10, "上传优先级调整"),
    DELETE_UPLOAD_JOB(11, "删除上传任务"),
    RESTART_SUBMIT(12, "重新提交"),
    JOB_CLONE(13, "作业克隆"),
    JOB_RESTART_FAIL_FRAME(14, "重渲作业失败帧"),
    JOB_PRIORITY_ADJUST(15, "作业优先级调整"),
    JOB_EDIT_S_P(16, "作业修改环境"),
    JOB_EDIT_MODEL(17, "作业修改机型"),
    JOB_FULL_SPEED_RENDER(18, "作业全速渲染"),
    JOB_PAUSE_RENDER(19, "作业暂停渲染"),
    JOB_DELAY_PAUSE_RENDER(20, "作业延时暂停"),
    JOB_CANCEL_RENDER(21, "作业取消渲染"),
    JOB_RESUME_RENDER(22, "作业继续渲染"),
    JOB_DOWNLOAD(23, "作业下载"),
    JOB_DELETE(24, "删除作业"),
    HISTORY_JOB_CLONE(25, "历史作业克隆"),
    HISTORY_JOB_EDIT_S_P(26, "历史作业修改环境"),
    HISTORY_JOB_DOWNLOAD(27, "历史作业下载"),
    DOWNLOAD_RESTART(28, "下载重试"),
    DOWNLOAD_PAUSE(29, "下载暂停"),
    DOWNLOAD_RESUME(30, "下载继续"),
    DOWNLOAD_PRIORITY_ADJUST(31, "下载优先级调整"),
    DOWNLOAD_DELETE(32, "下载删除"),
    JOB_BLOCK_RESTART(33, "重渲当前块"),
    JOB_FRAME_CANCEL_RENDER(34, "取消渲染子任务"),
    JOB_FRAME_RESTART_RENDER(35, "重渲当前帧"),
    JOB_ADD_REMARK(36, "添加备注"),
    ADD_JOB_LABEL(37, "添加标记"),
    SUBMIT_JOB(38, "提交作业组"),
    SPLIT_JOB(39, "拆分作业组"),
    JOB_DETAIL(40, "查看任务详情"),
    CREATE_ANALYSIS(41, "创建解析作业"),
    UPDATE_ANALYSIS(42, "更新解析作业"),
    JOB_RESTART_RENDER(43, "重渲当前任务"),
    JOB_MODIFY_MAX_NODE(44, "修改作业最大节点数"),
    CREATE_ORDER(45, "创建订单"),
    SUBMIT_TRANSMISSION(46, "提交传输"),
    DOWNLOAD_SAVE(47, "下载另存"),
    IGNORE_UPLOAD(48, "忽略上传"),
    JOB_RESTART_CANCEL_FRAME(49, "重渲取消帧"),
    JOB_SCHEDULE(50, "人工调度"),
    ;
    /**
     * Explicit numeric code for the operation; because it is stored rather than taken from
     * ordinal(), reordering constants leaves each code unchanged, but a new constant needs an
     * unused number.
     */
    public final int value;
    /**
     * Human-readable label in Chinese, kept alongside the code for display or logging.
     */
    public final String detail;

    OperationTypeEnum(int value, String detail) {
        this.value = value;
        this.detail = detail;
    }
}
