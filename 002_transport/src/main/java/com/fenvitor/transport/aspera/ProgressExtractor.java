/*
 * Parses ascp status lines into byte counts and publishes, through ProgressPublisher, the bytes
 * transferred since the previous matching line. The running total lives in the instance, so one
 * extractor must serve a single transfer. A true result marks a line as progress output.
 */
package com.fenvitor.transport.aspera;

import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * progress extractor.
 */
@Slf4j
public class ProgressExtractor {
    /**
     * Group 1 is an amount with a KB, MB, GB or TB suffix; group 2, right after it, is a rate
     * ending in "b/s".
     */
    static Pattern PATTERN = Pattern.compile(".*?(\\b\\d+\\.?\\d*[KMGT]B\\b)\\s*(\\b\\d+\\.?\\d*[KMGT]b/s\\b).*");

    private long preCompletedSize;

    public boolean extractProgress(String line, ProgressListener progressListener) {
        try {
            Matcher matcher = PATTERN.matcher(line);
            if(matcher.matches()){
                String transferSize = matcher.group(1);//13.63MB
                String speed = matcher.group(2);//2500.9Kb/s
                // Dropping the two-letter unit turns "13.63MB" into 13.63, which is scaled to
                // about 14292090 bytes below.
                double completedSize = Double.valueOf(transferSize.substring(0,transferSize.length()-2));
                if(transferSize.endsWith("TB")){
                    completedSize = completedSize*1024*1024*1024*1024;
                }else if(transferSize.endsWith("GB")){
                    completedSize = completedSize*1024*1024*1024;
                }else if(transferSize.endsWith("MB")){
                    completedSize = completedSize*1024*1024;
                }else if(transferSize.endsWith("KB")){
                    completedSize = completedSize*1024;
                }
                // If the previous total was 10000000, this publishes 4292090; the first match
                // publishes the full total.
                long bytes = (long) completedSize- preCompletedSize;
                preCompletedSize = (long) completedSize;
                ProgressPublisher.publishRequestBytesTransferred(progressListener,bytes);
                double speedSize = Double.valueOf(speed.substring(0,speed.length()-4));
                if(speed.endsWith("Kb/s")){
                    speedSize = speedSize/1024;
                }
                return true;
            }
            // Zero-progress status line, treated as progress though nothing is published.
            if(line.contains("%    0               --:--")) {
                return true;
            }
        } catch (Exception e) {
            log.error("进度提取异常", e);
        }
        return false;
    }
}
