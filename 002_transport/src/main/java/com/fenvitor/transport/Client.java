/*
 * Declares what a transport client offers: credential handling and login, connection lifecycle,
 * object queries and changes, single-request and whole-file transfers, and the multipart upload
 * calls. Most query and change calls report errors inside a GenericResult wrapper. The transfer,
 * multipart and rename calls declare TransportException, and the two whole-file calls declare
 * Throwable.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.exception.TransportException;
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
import com.fenvitor.transport.model.RenameObjectRequest;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectRequest;
import com.fenvitor.transport.model.StatObjectResult;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;

import java.util.List;

interface Client {
    /**
     * In DefaultClient a null argument is rejected with IllegalArgumentException; otherwise the
     * credentials held by the provider shared with its object, multipart and user operations are
     * replaced.
     */
    void switchCredentials(Credentials credentials);

    void shutdown();

    /**
     * In DefaultClient any exception while reading the stats yields an empty string instead of
     * propagating.
     */
    String getConnectionPoolStats();

    GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest);

    GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest);

    GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest);

    GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest);

    /**
     * Sends the file in a single request; DefaultClient throws when the transport result is
     * unsuccessful, but reports a rejected upload through the returned result's state and error
     * message.
     */
    UploadFileResult putObject(UploadFileRequest request) throws TransportException;

    FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException;

    GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest);

    GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest);

    VoidResult renameObject(RenameObjectRequest renameObjectRequest) throws TransportException;

    /**
     * DefaultClient handles a zero total size locally by creating an empty file, without
     * contacting the server.
     */
    DownloadFileResult downloadFile(DownloadFileRequest downloadFileRequest) throws Throwable;

    UploadFileResult uploadFile(UploadFileRequest request) throws Throwable;

    GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(InitiateMultipartUploadRequest request) throws TransportException;

    GenericResult<UploadPartResult> uploadPart(UploadPartRequest request) throws TransportException;

    VoidResult abortMultipartUpload(AbortMultipartUploadRequest request) throws TransportException;

    GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(CompleteMultipartUploadRequest request) throws TransportException;

    GenericResult<LoginResult> login(LoginRequest request);

    /**
     * DefaultClient allows at most one refresh login per 60 seconds across threads; callers that
     * lose that check sleep for five seconds instead.
     */
    void refreshCredentials(TokenCredentials credentials);
}
