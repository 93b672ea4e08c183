/*
 * Implements Client by writing the configured endpoint into each incoming request and handing it
 * to operation objects that share one ServiceClient and one CredentialsProvider. The constructor
 * picks the service client from the configuration, then builds the operations, with uploads
 * layered on the multipart operation and downloads on the object operation. putObject either
 * pushes the file through Aspera to a temporary path and then registers it, or sends it directly
 * with metadata headers, and converts either outcome into an UploadFileResult. refreshCredentials
 * and canLogin share the lastLoginTime counter so that concurrent refreshes trigger only one login
 * per minute.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.aspera.AsperaUtils;
import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.comm.DefaultServiceClient;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.TimeoutServiceClient;
import com.fenvitor.transport.common.utils.Base64Utils;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.DownloadOperation;
import com.fenvitor.transport.internal.MultipartOperation;
import com.fenvitor.transport.internal.ObjectOperation;
import com.fenvitor.transport.internal.UploadOperation;
import com.fenvitor.transport.internal.UserOperation;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.DeleteObjectsRequest;
import com.fenvitor.transport.model.DeleteObjectsResult;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.GetObjectRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.ListObjectsRequest;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.LoginResult;
import com.fenvitor.transport.model.MkdirRequest;
import com.fenvitor.transport.model.MkdirResult;
import com.fenvitor.transport.model.PutObjectByAsperaRequest;
import com.fenvitor.transport.model.PutObjectRequest;
import com.fenvitor.transport.model.PutObjectResult;
import com.fenvitor.transport.model.RenameObjectRequest;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectRequest;
import com.fenvitor.transport.model.StatObjectResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClient implements Client {
    private static final Logger log = LoggerFactory.getLogger(DefaultClient.class);
    /**
     * The same provider instance is passed to the object, multipart and user operations, so
     * switchCredentials changes the credentials all of them use.
     */
    private CredentialsProvider credentialsProvider;
    private ServiceClient serviceClient;
    private ObjectOperation objectOperation;
    private MultipartOperation multipartOperation;
    private UploadOperation uploadOperation;
    private DownloadOperation downloadOperation;
    private UserOperation userOperation;
    /**
     * Never null after construction, because a missing configuration is replaced by a default one.
     */
    private ClientConfiguration config;
    /**
     * Epoch milliseconds of the last permitted refresh login; starting at 0 lets the first
     * canLogin call pass.
     */
    AtomicLong lastLoginTime = new AtomicLong(0L);


    /**
     * A null config is replaced by a new default ClientConfiguration before the service client is
     * chosen.
     */
    public DefaultClient(CredentialsProvider credentialsProvider, ClientConfiguration config) {
        this.credentialsProvider = credentialsProvider;
        config = config == null ? new ClientConfiguration() : config;
        this.config = config;
        // TimeoutServiceClient is used only when request timeouts are enabled; otherwise
        // DefaultServiceClient is used.
        if (config.isRequestTimeoutEnabled()) {
            this.serviceClient = new TimeoutServiceClient(config, null);
        } else {
            this.serviceClient = new DefaultServiceClient(config, null);
        }

        this.initOperations();
    }

    /**
     * Order matters: multipartOperation must exist before UploadOperation and objectOperation
     * before DownloadOperation, since those are handed the already-built instances.
     */
    private void initOperations() {
        this.objectOperation = new ObjectOperation(this.serviceClient, this.credentialsProvider);
        this.multipartOperation = new MultipartOperation(this.serviceClient, this.credentialsProvider);
        this.uploadOperation = new UploadOperation(this.multipartOperation, config);
        this.downloadOperation = new DownloadOperation(this.objectOperation);
        this.userOperation = new UserOperation(this.serviceClient, this.credentialsProvider);
    }

    public void switchCredentials(Credentials credentials) {
        if (credentials == null) {
            throw new IllegalArgumentException("credentials should not be null.");
        } else {
            this.credentialsProvider.setCredentials(credentials);
        }
    }

    /**
     * Like the other delegating calls, this overwrites the endpoint on the caller's request
     * object, so any endpoint the caller set is replaced by the configured one.
     */
    public GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest) {
        listObjectsRequest.setEndpoint(this.config.getEndpoint());
        return this.objectOperation.listObjects(listObjectsRequest);
    }

    public GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest) {
        statObjectRequest.setEndpoint(this.config.getEndpoint());
        return objectOperation.statObject(statObjectRequest);
    }

    @Override
    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest) {
        statMultipartRequest.setEndpoint(this.config.getEndpoint());
        return objectOperation.statMultipart(statMultipartRequest);
    }

    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest) {
        existsObjectsRequest.setEndpoint(this.config.getEndpoint());
        return this.objectOperation.existsObjects(existsObjectsRequest);
    }


    /**
     * Publishes the expected size to the listener first, then chooses the transmit engine; only a
     * transport-level failure throws, while a rejected upload comes back with STATE_FAILED.
     */
    public UploadFileResult putObject(UploadFileRequest request) throws TransportException {
        request.setEndpoint(this.config.getEndpoint());
        ProgressPublisher.publishRequestContentLength(request.getProgressListener(), request.getSize());
        GenericResult<PutObjectResult> putObjectGenericResult;
        if (request.getTransmitEngine() == TransmitEngine.ASPERA) {
            // The channel is set before asperaPutObject runs because that method copies it into
            // the registration request.
            request.setChannel("A2");
            putObjectGenericResult = this.asperaPutObject(request);
        } else {
            putObjectGenericResult = this.nativePutObject(request);
        }

        if (!putObjectGenericResult.isSuccessful()) {
            throw ExceptionFactory.createException(putObjectGenericResult, false);
        } else {
            PutObjectResult putObjectResult = putObjectGenericResult.getData();
            UploadFileResult uploadFileResult = new UploadFileResult();
            uploadFileResult.setId(putObjectResult.getId());
            // A null success flag is treated the same as false.
            if (putObjectResult.getSuccess() != null && putObjectResult.getSuccess()) {
                uploadFileResult.setState((byte) 10);
            } else {
                uploadFileResult.setState(UploadFileResult.STATE_FAILED);
                uploadFileResult.setErrorMessage(putObjectResult.getErrorMessage());
            }

            return uploadFileResult;
        }
    }

    /**
     * Copies the local file through Aspera to a randomly named temporary path, then asks the
     * object operation to register that path under the requested path with the original hash, size
     * and modify time. If the Aspera step fails, no server call is made.
     */
    GenericResult<PutObjectResult> asperaPutObject(UploadFileRequest request) {
        Path source = Paths.get(request.getUploadFile());
        // The dashes are stripped, so the name is 32 hex characters plus ".aspera" under
        // upload_tmp, e.g. upload_tmp/<32 hex>.aspera.
        Path target = Paths.get("upload_tmp", UUID.randomUUID().toString().replace("-", "") + ".aspera");
        AsperaConfig asperaConfig = this.config.getAsperaConfig();
        ProgressListener progressListener = request.getProgressListener();
        ProgressPublisher.publishRequestContentLength(progressListener, request.getSize());
        boolean uploaded = AsperaUtils.upload(source, target, asperaConfig, false, request.getSize(), progressListener);
        // Completion is published whether or not the transfer succeeded.
        ProgressPublisher.publishProgress(progressListener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        GenericResult<PutObjectResult> result;
        if (uploaded) {
            PutObjectByAsperaRequest putObjectByAsperaRequest = new PutObjectByAsperaRequest();
            putObjectByAsperaRequest.setEndpoint(request.getEndpoint());
            putObjectByAsperaRequest.setPath(request.getPath());
            // Path.toString uses the platform separator, so a Windows result like
            // upload_tmp\abc.aspera becomes upload_tmp/abc.aspera before it is sent.
            putObjectByAsperaRequest.setTmpPath(target.toString().replace("\\", "/"));
            putObjectByAsperaRequest.setHash(request.getHash());
            putObjectByAsperaRequest.setHashType(request.getHashType());
            putObjectByAsperaRequest.setChannel(request.getChannel());
            putObjectByAsperaRequest.setModifyTimeMillis(request.getModifyTime());
            putObjectByAsperaRequest.setSize(request.getSize());
            result = this.objectOperation.putObjectByAspera(putObjectByAsperaRequest);
        } else {
            // Builds a local result with code -1 and success false, carrying the same message in
            // both the wrapper and the data.
            PutObjectResult putObjectResult = new PutObjectResult();
            putObjectResult.setSuccess(false);
            putObjectResult.setErrorMessage("upload failed by aspera");
            result = new GenericResult<>();
            result.setMessage("upload failed by aspera");
            result.setData(putObjectResult);
            result.setCode(-1);
        }

        return result;
    }

    /**
     * Sends the file body directly, with metadata in request headers; the path header is
     * Base64-encoded while modify time, hash, hash type and channel are sent as given.
     */
    GenericResult<PutObjectResult> nativePutObject(UploadFileRequest request) throws TransportException {
        File uploadFile = new File(request.getUploadFile());
        PutObjectRequest putObjectRequest = new PutObjectRequest(uploadFile);
        putObjectRequest.setProgressListener(request.getProgressListener());
        putObjectRequest.setEndpoint(request.getEndpoint());
        putObjectRequest.addHeader("X-PATH", Base64Utils.encode(request.getPath()));
        putObjectRequest.addHeader("X-MODIFY-TIME", "" + request.getModifyTime());
        putObjectRequest.addHeader("X-HASH", request.getHash());
        putObjectRequest.addHeader("X-HASH-TYPE", request.getHashType());
        putObjectRequest.addHeader("X-CHANNEL", request.getChannel());
        // X-NUM is sent only when the request has one.
        if (request.getNum() != null) {
            putObjectRequest.addHeader("X-NUM", request.getNum());
        }

        return this.objectOperation.putObject(putObjectRequest);
    }

    public FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException {
        getObjectRequest.setEndpoint(this.config.getEndpoint());
        return this.objectOperation.getObject(getObjectRequest);
    }

    public GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest) {
        deleteObjectsRequest.setEndpoint(this.config.getEndpoint());
        return this.objectOperation.deleteObjects(deleteObjectsRequest);
    }

    @Override
    public VoidResult abortMultipartUpload(AbortMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(this.config.getEndpoint());
        return this.multipartOperation.abortMultipartUpload(request);
    }

    public GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(CompleteMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(this.config.getEndpoint());
        return this.multipartOperation.completeMultipartUpload(request);
    }

    public GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(InitiateMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(this.config.getEndpoint());
        return this.multipartOperation.initiateMultipartUpload(request);
    }

    public GenericResult<UploadPartResult> uploadPart(UploadPartRequest request) throws TransportException {
        request.setEndpoint(this.config.getEndpoint());
        return this.multipartOperation.uploadPart(request);
    }

    @Override
    public UploadFileResult uploadFile(UploadFileRequest request) throws Throwable {
        request.setEndpoint(this.config.getEndpoint());
        return this.uploadOperation.uploadFile(request);
    }

    @Override
    public DownloadFileResult downloadFile(DownloadFileRequest downloadFileRequest) throws Throwable {
        // A total size of 0 skips the server entirely and only creates an empty local file.
        long totalSize = downloadFileRequest.getTotalSize();
        if (totalSize == 0L) {
            // empty objects are created locally without a request
            Path downloadFile = Paths.get(downloadFileRequest.getDownloadFile());

            try {
                // Files.createFile throws if the file already exists or the parent directory is
                // missing; the result below reports success only if the file is there.
                Files.createFile(downloadFile);
            } catch (IOException e) {
            }

            DownloadFileResult downloadFileResult = new DownloadFileResult();
            downloadFileResult.setSuccessful(Files.exists(downloadFile));
            return downloadFileResult;
        } else {
            // The endpoint is set only on the non-empty path, since the empty case sends no
            // request.
            downloadFileRequest.setEndpoint(this.config.getEndpoint());
            return this.downloadOperation.downloadFile(downloadFileRequest);
        }
    }

    @Override
    public GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest) {
        mkdirRequest.setEndpoint(config.getEndpoint());
        return objectOperation.mkdir(mkdirRequest);
    }

    @Override
    public VoidResult renameObject(RenameObjectRequest renameObjectRequest) throws TransportException {
        return null;
    }

    @Override
    public void shutdown() {
        try {
            // Exceptions from closing the service client are logged and not rethrown, so shutdown
            // never fails for the caller.
            this.serviceClient.shutdown();
        } catch (Exception e) {
            log.error("shutdown throw exception: ", e);
        }
    }

    @Override
    public String getConnectionPoolStats() {
        try {
            return this.serviceClient.getConnectionPoolStats();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }

    @Override
    public GenericResult<LoginResult> login(LoginRequest request) {
        // On a successful login the shared provider is switched to a new TokenCredentials; on
        // failure the current credentials are left unchanged.
        request.setEndpoint(config.getEndpoint());
        GenericResult<LoginResult> result = userOperation.login(request);
        if (result.isSuccessful()) {
            switchCredentials(new TokenCredentials("", ""));
        }
        return result;
    }

    /**
     * Returns true only when more than 60,000 ms have passed since lastLoginTime and this thread
     * wins the compare-and-set. Example: last value T, now T+61,000: the gap exceeds 60,000, so
     * the CAS from T to T+61,000 succeeds for one thread and fails for any other thread that read
     * T. At exactly T+60,000 the result is false.
     */
    boolean canLogin() {
        long currentTime = System.currentTimeMillis();
        long time = this.lastLoginTime.get();
        if ((currentTime - time) > 60 * 1000) {
            if (lastLoginTime.compareAndSet(time, currentTime)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshCredentials(TokenCredentials credentials) {
        if (canLogin()) {
            log.warn("refresh Credentials");
            switchCredentials(credentials);
            LoginRequest request = new LoginRequest();
            request.setEndpoint(config.getEndpoint());
            GenericResult<LoginResult> result = login(request);
            log.info("login result :{}", result);
        } else {
            // Callers that are refused are held for five seconds, which slows retry loops that
            // call refresh repeatedly.
            log.warn("refresh Credentials failure, sleep 5s");
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    public ClientConfiguration getConfig() {
        return config;
    }
}
