/*
 * Uploads local files through a DefaultClient built per farm: instantTransmission first asks the
 * server which file hashes it already holds, putObject or uploadFile then send files, and
 * statMultipart queries multipart state by id. Each of these runs the same loop of at most three
 * attempts. A TransportException with error code "11" refreshes the client's JWT credentials and
 * retries, and any other failure ends the loop. Upload and existence requests both derive the
 * remote key through remoteKey and pathFormat. Building an upload request also registers a
 * progress listener in UploadProgressListenerHolder, so its progress and speed become visible
 * there as soon as the request exists.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.Meta;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileUtils {
    private static final Logger log = LoggerFactory.getLogger(UploadFileUtils.class);
    /**
     * Part sizes in bytes (4, 10, 50 and 200 MiB) that uploadFile picks from the file size;
     * DEFAULT_PART_SIZE also marks files at or below it as small for progress reporting.
     */
    public static final long DEFAULT_PART_SIZE = 4L * 1024L * 1024L;
    public static final long BIG_PART_SIZE = 10L * 1024L * 1024L;
    public static final long SUPER_BIG_PART_SIZE = 50L * 1024L * 1024L;
    public static final long S_SUPER_BIG_PART_SIZE = 200L * 1024L * 1024L;
    /**
     * File-size thresholds (30, 90 and 400 GiB) that uploadFile compares with >=, so a file of
     * exactly 30 GiB already gets BIG_PART_SIZE.
     */
    static final long BIG_FILE_SIZE = 30L * 1024L * 1024L * 1024L;
    static final long SUPER_BIG_FILE_SIZE = 90L * 1024L * 1024L * 1024L;
    static final long S_SUPER_BIG_FILE_SIZE = 400L * 1024L * 1024L * 1024L;

    private UploadFileUtils() {
    }

    /**
     * Gets a fresh auth token, asks the shared transporter selector for the farm's transporter
     * info, and installs its JWT on the given client as a TokenCredentials named "X-JWT-TOKEN";
     * the retry loops call it only after error code "11".
     */
    static void refreshCredentials(DefaultClient client, final Integer farmID) {
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        String authToken = authTokenProvider.get();
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(authToken,
                farmID);
        String JWTToken = transporterInfo.getJWTToken();
        TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
        client.refreshCredentials(credentials);
    }

    public static List<Integer> instantTransmission(final String taskId, final Integer farmID,
                                                    List<UploadFileBean> uploadFileBeans) {
        return instantTransmission(taskId, farmID, uploadFileBeans, null);
    }

    /**
     * Marks each bean whose hash the server reports as SUCCESS_INSTANT, changing the passed beans
     * in place, and returns their ids in list order. An empty or null list returns an empty list
     * without creating a client. Any failure other than error code "11" returns the ids collected
     * so far, which is empty when the request itself failed.
     */
    public static List<Integer> instantTransmission(final String taskId, final Integer farmID,
                                                    List<UploadFileBean> uploadFileBeans, NetDiskTaskBean taskBean) {
        List<Integer> instantTransmissionFileIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return instantTransmissionFileIds;
        }
        DefaultClient client = ClientHolder.create(farmID);
        for (int i = 0; i < 3; i++) {
            try {
                log.info("task [{}] start Instant Transmission by index {}", taskId, i);
                // Rebuilt on every attempt, so a retry after a credential refresh sends a new
                // request.
                ExistsObjectsRequest request = buildExistsObjectsRequest(taskBean, uploadFileBeans);
                GenericResult<ExistsObjectsResult> existsObjectsResult = client.existsObjects(request);
                Set<String> existsHashList = existsObjectsResult.getData().getHashSet();
                for (UploadFileBean uploadFileBean : uploadFileBeans) {
                    // Matching uses the hash alone, so every bean sharing a returned hash is
                    // marked, whatever its path.
                    if (existsHashList.contains(uploadFileBean.getHash())) {
                        uploadFileBean.setState(UploadFileState.SUCCESS_INSTANT);
                        instantTransmissionFileIds.add(uploadFileBean.getId());
                        log.info("task [{}] Instant Transmission successful [{}]", taskId, uploadFileBean.getPath());
                    }
                }
                log.info("task [{}] end Instant Transmission", taskId);
                // Success ends the retry loop at once; only error code "11" reaches another
                // iteration.
                break;
            } catch (TransportException e) {
                log.error("task [{}] Instant Transmission error ErrorCode:{} ErrorMessage:{}", taskId, e.getErrorCode(), e.getErrorMessage(), e);
                if (Objects.equals(e.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("task [{}] Instant Transmission error", taskId, e);
                break;
            }
        }
        return instantTransmissionFileIds;
    }

    /**
     * One Meta per bean, in list order, carrying the remote key plus size, hash, hash type and
     * modify time.
     */
    private static ExistsObjectsRequest buildExistsObjectsRequest(NetDiskTaskBean taskBean, List<UploadFileBean> uploadFileBeans) {
        ExistsObjectsRequest request = new ExistsObjectsRequest();
        List<Meta> metaList = new ArrayList<>();
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            Meta meta = new Meta();
            String path = uploadFileBean.getPath();
            String key = remoteKey(taskBean, path);
            meta.setKey(key);
            meta.setSize(uploadFileBean.getSize());
            meta.setHash(uploadFileBean.getHash());
            meta.setHashType(uploadFileBean.getHashType());
            meta.setLastModifiedTime(uploadFileBean.getModifyTime());
            metaList.add(meta);
        }

        request.setMetaList(metaList);
        return request;
    }

    /**
     * taskBean is only read in net disk mode, so the null passed by the three-argument
     * instantTransmission works only outside that mode. In net disk mode the formatted local root
     * is removed from the start of the key and the rest is joined under the remote root. For
     * example, local "D:\data", remote "/share" and path "D:\data\a\b.txt" give "share/a/b.txt".
     */
    static String remoteKey(NetDiskTaskBean taskBean, final String path) {
        String key = pathFormat(path);
        if (GlobalConfig.isNetDiskMode()) {
            String localPath = pathFormat(taskBean.getLocalPath());
            String remotePath = pathFormat(taskBean.getRemotePath());
            // Paths.get joins with the platform separator, so the replace turns Windows
            // backslashes back into forward slashes for the key.
            key = Paths.get(remotePath, key.startsWith(localPath) ? key.substring(localPath.length()) : key).toString().replace("\\", "/");
        }
        return key;
    }


    /**
     * Sends the file as a single object with no part size, task count or checkpoint set. On
     * failure it returns a new UploadFileResult holding only the last error message.
     */
    public static UploadFileResult putObject(NetDiskTaskBean taskBean, Integer farmID, UploadFileBean uploadFileBean, TransmitEngine transmitEngine) {
        DefaultClient client = ClientHolder.create(farmID, uploadFileBean.getSize());
        if (client != null){
            log.info("use transfer address:{} with engine:{}",client.getConfig().getEndpoint(),transmitEngine);
        }
        // Built once outside the loop, so every retry reuses the same request and progress
        // listener.
        UploadFileRequest request = buildUploadFileRequest(taskBean, uploadFileBean);
        request.setTransmitEngine(transmitEngine);
        UploadFileResult result = new UploadFileResult();
        for (int i = 0; i < 3; i++) {
            try {
                return client.putObject(request);
            } catch (TransportException e) {
                log.error("put object ErrorCode:{} ErrorMessage:{}", e.getErrorCode(), e.getErrorMessage());
                result.setErrorMessage(e.getErrorMessage());
                if (Objects.equals(e.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("put object ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }

        return result;
    }

    /**
     * Uploads in parts with checkpointing enabled, using a checkpoint file derived from the bean,
     * and passes runnable on to the request. Failures, including non-Exception Throwables, end in
     * an UploadFileResult holding only the last error message.
     */
    public static UploadFileResult uploadFile(NetDiskTaskBean taskBean, Integer farmID, UploadFileBean uploadFileBean, AtomicBoolean runnable, TransmitEngine transmitEngine) {
        long size = uploadFileBean.getSize();
        DefaultClient client = ClientHolder.create(farmID, size);
        if (client != null){
            log.info("use transfer address:{} with engine:{}",client.getConfig().getEndpoint(),transmitEngine);
        }
        UploadFileRequest request = buildUploadFileRequest(taskBean, uploadFileBean);
        request.setTransmitEngine(transmitEngine);
        // Example: a 100 GiB file is at least 90 GiB but under 400 GiB, so it uses 50 MiB parts; a
        // 1 GiB file falls through to 4 MiB parts.
        if (size >= S_SUPER_BIG_FILE_SIZE) {
            request.setPartSize(S_SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else if (size >= SUPER_BIG_FILE_SIZE) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else if (size >= BIG_FILE_SIZE) {
            request.setPartSize(BIG_PART_SIZE);
            request.setTaskNum(1);
        } else {
            request.setPartSize(DEFAULT_PART_SIZE);
        }
        // This block runs for every size and sets the task count on both branches, so it decides
        // the final count. When GlobalConfig.asperaEnabled is set, the part size is also forced to
        // 50 MiB, overriding the size-based choice above.
        if (GlobalConfig.asperaEnabled.get()) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else {
            request.setTaskNum(GlobalConfig.parallelPerFile);
        }


        request.setEnableCheckpoint(true);
        request.setCheckpointFile(PathUtils.checkpointFile(uploadFileBean).toString());
        request.setRunnable(runnable);
        // Retries happen only on error code "11"; any other exception or error leaves the loop and
        // returns this result.
        UploadFileResult result = new UploadFileResult();
        for (int i = 0; i < 3; i++) {
            try {
                return client.uploadFile(request);
            } catch (TransportException e) {
                log.error("upload file ErrorCode:{} ErrorMessage:{}", e.getErrorCode(), e.getErrorMessage());
                result.setErrorMessage(e.getErrorMessage());
                if (Objects.equals(e.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            } catch (Throwable e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * 构建 UploadFileRequest 对象
     */
    static UploadFileRequest buildUploadFileRequest(NetDiskTaskBean taskBean, UploadFileBean uploadFileBean) {
        // The listener is tagged with the bean's task id, which UploadProgressListenerHolder uses
        // to filter speed, progress and pause by task.
        DefaultProgressListener progressListener = new DefaultProgressListener(uploadFileBean.getTaskId());
        long size = uploadFileBean.getSize();
        // Files of 4 MiB or less, including size zero, are flagged small.
        if (size <= DEFAULT_PART_SIZE) {
            progressListener.setSmallFile(true);
        }
        // Stored under the bean's unionKey, so building another request for the same file replaces
        // the earlier listener in the holder.
        UploadProgressListenerHolder.add(uploadFileBean, progressListener);
        UploadFileRequest request = new UploadFileRequest();

        request.setProgressListener(progressListener);
        request.setHash(uploadFileBean.getHash());
        request.setHashType(uploadFileBean.getHashType());
        request.setModifyTime(uploadFileBean.getModifyTime());
        request.setSize(uploadFileBean.getSize());
        request.setUploadFile(uploadFileBean.getPath());
        request.setChannel("11");
        request.setPaused(progressListener.getPaused());
        String path = uploadFileBean.getPath();

        // Computed by the same remoteKey call the existence check uses, so both requests name the
        // file by the same key.
        String key = remoteKey(taskBean, path);
        request.setPath(key);
        return request;
    }


    /**
     * 路径格式化  底层上传需要
     */
    public static String pathFormat(String path) {
        String target = path.replace(":", "");
        while (target.startsWith("\\")
                || target.startsWith("/")) {
            target = target.substring(1);
        }
        target = target.replace("\\", "/");
        return target;
    }

    /**
     * 只格式化路径符号，不替换盘符
     */
    public static String pathFormatIgnoreColon(String path) {
        String target = path;
        while (target.startsWith("\\")
                || target.startsWith("/")) {
            target = target.substring(1);
        }
        target = target.replace("\\", "/");
        return target;
    }

    /**
     * 查询分区上传的分区信息
     */
    public static StatMultipartResult statMultipart(final Integer farmID, List<String> ids) {
        StatMultipartRequest statMultipartRequest = new StatMultipartRequest();
        statMultipartRequest.setIds(ids);
        DefaultClient client = ClientHolder.create(farmID);
        for (int i = 0; i < 3; i++) {
            try {
                GenericResult<StatMultipartResult> result = client.statMultipart(statMultipartRequest);
                return result.getData();
            } catch (TransportException e) {
                log.error("stat Multipart error ErrorCode:{} ErrorMessage:{}", e.getErrorCode(), e.getErrorMessage(), e);
                if (Objects.equals(e.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("stat Multipart error", e);
                break;
            }
        }
        return null;
    }

}
