package com.fenvitor.transport.common.utils;

/**
 * A byte range given as {start, end}, both inclusive, where -1 leaves an end open:
 * {0, 99} is "bytes=0-99", {100, -1} "bytes=100-" and {-1, 500} the last 500 bytes, "bytes=-500"
 * (so a suffix must be positive).
 */
public class RangeSpec {
    private final long start;
    private final long end;

    private RangeSpec(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static RangeSpec parse(long[] range) {
        if (range == null || range.length != 2) {
            throw new IllegalArgumentException("range must hold a start and an end");
        }
        long start = range[0];
        long end = range[1];
        if (start < -1 || end < -1 || (start == -1 && end <= 0) || (start >= 0 && end >= 0 && start > end)) {
            throw new IllegalArgumentException("invalid range [" + start + ", " + end + "]");
        }
        return new RangeSpec(start, end);
    }

    @Override
    public String toString() {
        return "bytes=" + (start == -1 ? "" : String.valueOf(start)) + "-" + (end == -1 ? "" : String.valueOf(end));
    }
}
