/*
 * Transfer estimate for clients, giving each direction a raw speed, its display text and remaining
 * time as --:--:--, plus a task count.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(name = "传输预估返回实体")
public class EstimateResponse {

    /**
     * Numeric speed; the matching Text field holds its display form.
     */
    @Schema(name = "速度")
    private Long uploadSpeed;

    @Schema(name = "速度")
    private String uploadSpeedText;

    @Schema(name = "剩余时长 --:--:--")
    private String uploadRemainText;

    @Schema(name = "速度")
    private Long downloadSpeed;

    @Schema(name = "速度")
    private String downloadSpeedText;

    @Schema(name = "剩余时长 --:--:--")
    private String downloadRemainText;

    @Schema(name = "任务数量")
    private Integer taskCount;
}
