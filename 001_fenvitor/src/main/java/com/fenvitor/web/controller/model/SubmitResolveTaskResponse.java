/*
 * Reply to submitting a resolve task: its id as text, the order number, and the job and task-group
 * ids as Long numbers.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "提交解析任务返回实体")
public class SubmitResolveTaskResponse {

    @Schema(description = "解析任务id")
    private String id;

    @Schema(description = "订单号")
    private String orderNumber;

    @Schema(description = "大任务id")
    private Long jobId;

    @Schema(description = "任务组id")
    private Long groupId;
}
