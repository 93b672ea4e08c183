package com.fenvitor.transport.event;

import lombok.Data;

/**
 * A transfer's progress for display: percent, "done/total" text and bytes per second.
 */
@Data
public class ProgressModel {
    private int progress;
    private String text;
    private long speed;
}
