/*
 * Checks progress reporting: how DefaultProgressListener totals published events, the rule for
 * small-file completion, how ProgressExtractor turns Aspera progress lines into byte counts, and
 * how NetworkSpeedV1 averages and sums speed samples.
 */
package com.fenvitor.transport.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.aspera.ProgressExtractor;

import org.junit.jupiter.api.Test;

class ProgressTest {
    @Test
    void listenerCountsBytesAgainstLength() {
        DefaultProgressListener listener = new DefaultProgressListener("t");
        ProgressPublisher.publishResponseContentLength(listener, 3 * 1024 * 1024);
        ProgressPublisher.publishResponseBytesTransferred(listener, 1024 * 1024);
        ProgressModel model = listener.progress();
        // 1 MiB of 3 MiB is 33.3 percent, truncated to 33, and the text shows both sizes in MB
        // with two decimals.
        assertEquals(33, model.getProgress());
        assertEquals("1.00MB/3.00MB", model.getText());
        assertFalse(listener.isComplete());
        // A failed transfer also counts as complete, and it reports a speed of 0.
        ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
        assertTrue(listener.isComplete());
        assertEquals(0, listener.progress().getSpeed());
    }

    @Test
    void smallFileCompletionCountsItsWholeSize() {
        DefaultProgressListener small = new DefaultProgressListener("t");
        // Only a listener flagged as small counts its whole request length on completion. The
        // unflagged one stays at 0 because no bytes were ever published to it.
        small.setSmallFile(true);
        ProgressPublisher.publishRequestContentLength(small, 1000);
        ProgressPublisher.publishProgress(small, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        assertEquals(100, small.progress().getProgress());
        assertEquals("1000B/1000B", small.progress().getText());

        DefaultProgressListener big = new DefaultProgressListener("t");
        ProgressPublisher.publishRequestContentLength(big, 1000);
        ProgressPublisher.publishProgress(big, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        assertEquals(0, big.progress().getProgress());
    }

    @Test
    void asperaLinesPublishTheirSizeInBytes() {
        DefaultProgressListener listener = new DefaultProgressListener("t");
        ProgressExtractor extractor = new ProgressExtractor();
        ProgressPublisher.publishRequestContentLength(listener, 4L * 1024 * 1024);
        // The size column is read in binary units, so 1.5MB becomes 1,572,864 bytes and is shown
        // against the 4 MiB total.
        assertTrue(extractor.extractProgress("shot.ma  37%  1.5MB  2500.9Kb/s  00:02 ETA", listener));
        assertEquals("1.50MB/4.00MB", listener.progress().getText());
        // Raising the total to 4 GiB switches both sides of the text to GB.
        ProgressPublisher.publishRequestContentLength(listener, 4L * 1024 * 1024 * 1024);
        extractor.extractProgress("shot.ma  62%  2.5GB  9.9Mb/s  00:40 ETA", listener);
        assertEquals("2.50GB/4.00GB", listener.progress().getText());
    }

    @Test
    void speedAveragesTheLastSecondsAndSums() {
        NetworkSpeedV1 a = new NetworkSpeedV1();
        // Samples are bytes with a timestamp in milliseconds. The average drops as samples age out
        // and reaches 0 by 14,000.
        a.add(3000, 10_000);
        a.add(6000, 11_500);
        assertEquals(3000, a.speed(12_000));
        assertEquals(2000, a.speed(13_000));
        assertEquals(0, a.speed(14_000));
        NetworkSpeedV1 total = new NetworkSpeedV1();
        // sum adds the other meter's samples, so summing the same meter twice doubles the speed
        // from 3000 to 6000.
        total.sum(a);
        total.sum(a);
        assertEquals(6000, total.speed(12_000));
    }
}
