package com.fenvitor.infra.utils.downloader;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Outcome of one ranged part: result false with the failure text in message.
 */
@Data
@AllArgsConstructor
public class DownloadPartResult {
    private boolean result;
    private String message;
    private int index;
}
