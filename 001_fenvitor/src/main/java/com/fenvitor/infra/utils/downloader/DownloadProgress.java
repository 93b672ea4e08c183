/*
 * Tracks bytes received against a fixed total and logs the whole-number percentage each time it
 * changes; each part download adds its byte count through increment.
 */
package com.fenvitor.infra.utils.downloader;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DownloadProgress {
    private final long totalSize;
    private final AtomicLong downloadSize = new AtomicLong(0);
    private final AtomicInteger progress = new AtomicInteger(0);

    public void increment(long size) {
        // The multiplication comes before the division, so 5 MiB of 200 MiB gives 100*5/200 = 2
        // rather than 0.
        int current = (int) (100 * downloadSize.addAndGet(size) / totalSize);
        int last = progress.get();
        if (last != current) {
            progress.compareAndSet(last, current);
            log.info("download progress {}%", current);
        }
    }

    public DownloadProgress(final long totalSize) {
        this.totalSize = totalSize;
    }
}
