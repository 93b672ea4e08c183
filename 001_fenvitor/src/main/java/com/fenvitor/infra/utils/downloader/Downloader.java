/*
 * Fetches one byte range of a remote file with an HTTP Range request and writes it to its own part
 * file. It returns a result that records success, a message and the part index. The range starts
 * at index times rangeSize and runs to the next boundary, clipped to the last byte of totalSize.
 * After a 206 response it reports the Content-Length to the shared progress tracker. Any other
 * status or exception marks the result failed instead of throwing.
 */
package com.fenvitor.infra.utils.downloader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

@Slf4j
@AllArgsConstructor
public class Downloader implements Callable<DownloadPartResult> {
    private final CloseableHttpClient httpClient;
    private final String url;
    private final int index;
    private final int rangeSize;
    private final Path target;
    private final DownloadProgress downloadProgress;
    private final long totalSize;

    @Override
    public DownloadPartResult call() throws Exception {
        DownloadPartResult result = new DownloadPartResult(true, "", index);
        try {
            HttpGet httpGet = new HttpGet(url);
            long start = (long) index * rangeSize;
            // With rangeSize 10485760 and totalSize 26214400, part 2 starts at 20971520 and ends
            // at min(31457279, 26214399) = 26214399, which is the file's last byte.
            long end = Math.min(start + rangeSize - 1, totalSize - 1);
            String range = start + "-" + end;
            httpGet.addHeader("Range", "bytes=" + range);
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                // Only 206 Partial Content is accepted, because a 200 would carry the whole
                // resource rather than this slice.
                if (httpResponse.getStatusLine().getStatusCode() == 206) {
                    try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                        Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    Header contentLength = httpResponse.getFirstHeader("Content-Length");
                    downloadProgress.increment(Long.valueOf(contentLength.getValue()));
                } else {
                    result.setResult(false);
                    result.setMessage(httpResponse.getStatusLine().toString());
                    // The unread body is drained so the pooled connection can be reused.
                    EntityUtils.consumeQuietly(httpResponse.getEntity());
                }
            }
        } catch (Exception e) {
            log.error("download file part error", e);
            result.setResult(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
