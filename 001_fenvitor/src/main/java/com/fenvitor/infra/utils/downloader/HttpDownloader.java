/*
 * Downloads a URL to a local path and picks a strategy from the size the server reports for a
 * one-byte range probe. An empty resource becomes an empty file, and anything under 100 MiB is
 * copied in one stream. Anything larger is fetched in 10 MiB parts into a fresh temporary
 * directory beside the target. Every part must succeed, and the parts are then concatenated in
 * index order. The probe and the part requests share one pooled client built in the static
 * initializer, while failures are logged and reported as false.
 */
package com.fenvitor.infra.utils.downloader;

import com.fenvitor.infra.utils.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

@Slf4j
public class HttpDownloader {
    private static CloseableHttpClient httpClient;
    /**
     * Part length in bytes (10 MiB); partCount and each Downloader's range bounds are derived from
     * it.
     */
    private static int RANGE_SIZE = 10 * 1024 * 1024;

    static {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(500);
        connectionManager.setDefaultMaxPerRoute(500);
        // The connect, socket-read and pool-wait timeouts are in milliseconds: 3 s, 60 s and 1 s.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(3000)
                .setSocketTimeout(60000)
                .setConnectionRequestTimeout(1000)
                .build();
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(config).build();
    }

    private HttpDownloader() {

    }

    /**
     * Returns true only when the target ends up holding the download. Exceptions from probing,
     * writing or merging are caught and become false.
     */
    public static boolean start(String url, Path target) {
        Path tmpDir = null;
        try {
            long totalSize = totalSize(httpClient, url);
            // A size of zero comes from a 416 to the probe, or from a 200 with an empty body, and
            // any existing target is replaced by an empty file.
            if (totalSize == 0) {
                FileUtils.deleteQuietly(target.toFile());
                Files.createFile(target);
                log.info("ZERO file download success");
                return true;
            }

            // 100 * 1024 * 1024 is 104857600 bytes; a file of exactly that size is split by
            // partCount into 10 parts.
            if (totalSize >= 100 * 1024 * 1024) {
                // 文件大小 >= 100M 时，使用分段下载
                tmpDir = Paths.get(target.getParent().toString(), UUIDGenerator.create());
                // mkdirs also creates the target's parent directory when it is missing.
                tmpDir.toFile().mkdirs();
                List<DownloadPartResult> resultList = syncDownload(url, tmpDir, target, totalSize);
                // Any failed part aborts before the merge, and the finally block still removes the
                // parts already written.
                for (DownloadPartResult result : resultList) {
                    if (!result.isResult()) {
                        log.error(result.toString());
                        return false;
                    }
                }
                // 合并文件
                merge(target, tmpDir, resultList.size());
            } else {
                // 文件大小 < 100M 时，直接下载
                log.info("start direct download file totalSize:{} target:{}", totalSize, target);
                File targetFile = target.toFile();
                // copyURLToFile opens its own connection, so this path does not use the pooled
                // client or its timeouts.
                FileUtils.deleteQuietly(targetFile);
                FileUtils.copyURLToFile(new URL(url), targetFile);
                log.info("end direct download file totalSize:{} target:{}", totalSize, target);
            }
            return true;
        } catch (Exception e) {
            log.error("download file error", e);
            return false;
        } finally {
            // tmpDir is set only on the parted path, so cleanup runs after a merge, a failed part
            // or an exception on that path.
            if (tmpDir != null) {
                // 删除临时文件
                FileUtils.deleteQuietly(tmpDir.toFile());
            }
        }
    }

    /**
     * Each Downloader is called directly on this thread, so parts download one after another and
     * the list ends up in index order, matching the file names merge reads. A bad part comes back
     * as a false result, because Downloader catches its own errors.
     */
    static List<DownloadPartResult> syncDownload(String url, Path tmpDir, Path target, long totalSize) throws Exception {
        log.info("start part download file totalSize:{} target:{}", totalSize, target);
        int partCount = partCount(totalSize, RANGE_SIZE);
        DownloadProgress downloadProgress = new DownloadProgress(totalSize);
        List<DownloadPartResult> resultList = new ArrayList<>();
        for (int i = 0; i < partCount; i++) {
            Path targetTmpPath = Paths.get(tmpDir.toString(), "" + i);
            Downloader downloader = new Downloader(httpClient, url, i, RANGE_SIZE, targetTmpPath, downloadProgress, totalSize);
            DownloadPartResult result = downloader.call();
            resultList.add(result);
        }
        log.info("end part download file totalSize:{} target:{}", totalSize, target);
        return resultList;
    }

    static void merge(Path target, Path sourceRoot, int partCount) throws IOException {
        log.info("start merge file partCount:{} sourceRoot：{} target:{}", partCount, sourceRoot, target);
        String root = sourceRoot.toString();
        // 删除原有文件
        FileUtils.deleteQuietly(target.toFile());
        // CREATE_NEW throws if the target exists again at this point; parts are then appended in
        // order from 0 to partCount - 1.
        try (FileChannel outChannel = FileChannel.open(target, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)) {
            for (int i = 0; i < partCount; i++) {
                Path source = Paths.get(root, "" + i);
                try (FileChannel inChannel = FileChannel.open(source, StandardOpenOption.READ)) {
                    // Each part is written at the output channel's position, which advances past
                    // the bytes written, so the parts land back to back.
                    inChannel.transferTo(0, Long.MAX_VALUE, outChannel);
                }
            }
        }
        log.info("end merge file partCount:{} sourceRoot：{} target:{}", partCount, sourceRoot, target);
    }

    /**
     * This is ceiling division: 26214400 bytes in 10485760-byte parts gives 2 full parts plus 1
     * for the remainder, so 3.
     */
    static int partCount(long totalSize, int rangeSize) {
        return (int) (totalSize / rangeSize + (totalSize % rangeSize > 0 ? 1 : 0));
    }

    /**
     * Only byte 0 is requested, so the server reports the size without sending the body.
     */
    static long totalSize(CloseableHttpClient httpClient, String url) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Range", "bytes=0-0");
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            // The body is drained before the status is checked, so the connection goes back to the
            // pool in every branch.
            EntityUtils.consumeQuietly(httpResponse.getEntity());
            if (httpResponse.getStatusLine().getStatusCode() == 206) {
                // 请求范围内的文件数据
                Header contentRange = httpResponse.getFirstHeader("Content-Range");
                // Content-Range reads "bytes 0-0/total", and the number after the slash is the
                // full size.
                return Long.valueOf(contentRange.getValue().substring(contentRange.getValue().indexOf("/") + 1));
            } else if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // A server without ranges sends the whole resource; its length is the size.
                return httpResponse.getEntity().getContentLength();
            } else if (httpResponse.getStatusLine().getStatusCode() == 416) {
                // 请求范围错误
                return 0;
            } else {
                //404等异常
                throw new IOException(httpResponse.getStatusLine().toString());
            }
        }
    }
}
