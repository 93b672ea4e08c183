/*
 * Runs a single file download through the transport client, with up to three attempts.
 * downloadFileWithAutoRetry builds one client for the farm and calls downloadFile. When the result
 * carries error code "11", it gets a fresh auth token, asks the transporter selector for a JWT,
 * puts that JWT on the same client as "X-JWT-TOKEN" credentials, and tries again. downloadFile
 * registers a progress listener in DownloadProgressListenerHolder under the bean id. It then
 * builds a DownloadFileRequest from the bean and chooses how to address the file by its storage
 * value. Every failure comes back as an unsuccessful result instead of an exception.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadFileUtils {

    private static final Logger log = LoggerFactory.getLogger(DownloadFileUtils.class);

    private DownloadFileUtils() {
    }

    /**
     * At most three downloads run, and the last one's result is returned whatever its code, so an
     * "11" on the third attempt reaches the caller.
     */
    public static DownloadFileResult downloadFileWithAutoRetry(Integer farmID, DownloadFileBean downloadFileBean, AtomicBoolean runnable, boolean isDesktop) {
        DownloadFileResult result = null;
        DefaultClient client = ClientHolder.create(farmID);
        for (int i = 0; i < 3; i++) {
            result = downloadFile(client, downloadFileBean, runnable, isDesktop);
            // Any other error code, null included, leaves the loop at once.
            if (Objects.equals(result.getErrorCode(), "11")) {
                //get auth token
                AuthTokenProvider authTokenProvider = new AuthTokenProvider();
                String authToken = authTokenProvider.get();
                TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(authToken, farmID);
                String JWTToken = transporterInfo.getJWTToken();
                TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);

                // The credentials are refreshed on the existing client, so the next iteration
                // reuses it rather than creating a new one.
                client.refreshCredentials(credentials);
            } else {
                break;
            }
        }
        return result;
    }

    public static DownloadFileResult downloadFile(DefaultClient client, DownloadFileBean downloadFileBean, AtomicBoolean runnable, boolean isDesktop) {
        String taskId = downloadFileBean.getTaskId();
        DownloadFileResult result = new DownloadFileResult();
        try {
            Long size = downloadFileBean.getSize();
            Integer storage = downloadFileBean.getStorage();
            // Checkpointing is enabled only above 10 MB (10,485,760 bytes); a file of exactly that
            // size downloads without one. A null size fails on unboxing and ends in the Throwable
            // handler.
            boolean multi = size > FileSizeUtils.ONE_MB * 10;
            DefaultProgressListener progressListener = new DefaultProgressListener(downloadFileBean.getTaskId());
            // add progressListener;
            DownloadProgressListenerHolder.add(downloadFileBean, progressListener);

            Path target = Paths.get(downloadFileBean.getPath());
            // The download is written straight to the target path (it is also the temp file
            // below), so its parent directories must exist first.
            Files.createDirectories(target.getParent());

            DownloadFileRequest request = new DownloadFileRequest();
            request.setAutoRename(false);
            request.setTempDownloadFile(target.toString());
            request.setEnableCheckpoint(multi);
            request.setCheckpointFile(PathUtils.checkpointFile(downloadFileBean).toString());
            request.setTotalSize(size);
            request.setTaskNum(GlobalConfig.parallelPerFile);
            request.setProgressListener(progressListener);
            request.setRunnable(runnable);
            request.setPaused(progressListener.getPaused());

            // Storage 1 treats the bean URL as an absolute URL. A malformed one returns a failure
            // with no error code, which stops the retry loop.
            if (Objects.equals(storage, 1)) {
                try {
                    URL url = new URL(downloadFileBean.getUrl());
                    request.setAbsoluteUrl(url);
                } catch (MalformedURLException e) {
                    log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
                    result.setSuccessful(false);
                    result.setErrorMessage("URL format error");
                    return result;
                }
            } else if (Objects.equals(storage, 2)) {
                // Storage 2 passes the URL unchanged as the "key" request parameter instead of as
                // an address.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("key", downloadFileBean.getUrl());
                request.setParameters(parameters);
            } else {
                // Any other storage value, null included, fails without contacting the client.
                log.info("task [{}] download file {} error", taskId, downloadFileBean);
                result.setSuccessful(false);
                result.setErrorMessage("not support storage:" + storage);
                return result;
            }
            // This replaces the local result, so the client's own result object is what gets
            // returned.
            result = client.downloadFile(request);
        } catch (TransportException te) {
            log.error("task [{}] download file {} error {} {}",
                    taskId,
                    downloadFileBean,
                    te.getErrorCode(),
                    te.getErrorMessage(),
                    te
            );
            result.setSuccessful(false);
            // This error code is the one downloadFileWithAutoRetry compares with "11" to decide
            // whether to refresh and retry.
            result.setErrorCode(te.getErrorCode());
            result.setErrorMessage(te.getErrorMessage());
        } catch (Throwable e) {
            log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
            result.setSuccessful(false);
            // Some exceptions carry no message, so toString, which at least includes the class
            // name, keeps the error message non-null.
            if (e.getMessage() == null) {
                result.setErrorMessage(e.toString());
            } else {
                result.setErrorMessage(e.getMessage());
            }
        }
        return result;
    }
}
