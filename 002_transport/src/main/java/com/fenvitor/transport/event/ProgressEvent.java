/*
 * One notification: its kind and a byte count, which is 0 for kinds without one.
 */
package com.fenvitor.transport.event;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ProgressEvent {
    private ProgressEventType eventType;
    private long bytes;
}
