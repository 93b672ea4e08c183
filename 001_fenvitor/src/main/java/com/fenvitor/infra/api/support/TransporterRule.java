package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * A transporter takes files whose size in MB lies within [fileMinSize, fileMaxSize].
 */
@Data
public class TransporterRule {
    private Long fileMinSize;
    private Long fileMaxSize;
}
