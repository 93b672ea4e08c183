package com.fenvitor.transport.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes per second over the last few seconds. Bytes are counted per second of the wall clock;
 * sum adds another meter's counts, so a fresh meter can total several transfers.
 */
public class NetworkSpeedV1 {
    static final int WINDOW_SECONDS = 3;

    private final Map<Long, AtomicLong> buckets = new ConcurrentHashMap<>();

    public void add(long bytes) {
        add(bytes, System.currentTimeMillis());
    }

    void add(long bytes, long nowMillis) {
        long second = nowMillis / 1000;
        buckets.computeIfAbsent(second, k -> new AtomicLong()).addAndGet(bytes);
        buckets.keySet().removeIf(s -> s <= second - WINDOW_SECONDS);
    }

    public void sum(NetworkSpeedV1 other) {
        if (other == null) {
            return;
        }
        other.buckets.forEach((second, bytes) ->
                buckets.computeIfAbsent(second, k -> new AtomicLong()).addAndGet(bytes.get()));
    }

    public long speed() {
        return speed(System.currentTimeMillis());
    }

    long speed(long nowMillis) {
        long second = nowMillis / 1000;
        long total = 0;
        for (Map.Entry<Long, AtomicLong> entry : buckets.entrySet()) {
            if (entry.getKey() > second - WINDOW_SECONDS && entry.getKey() <= second) {
                total += entry.getValue().get();
            }
        }
        return total / WINDOW_SECONDS;
    }
}
