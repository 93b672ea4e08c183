/*
 * Drives the resumable multipart upload of one local file. It loads a matching UploadCheckpoint or
 * initiates a new upload and saves one. It then runs uploadPart for each missing part through the
 * checkpoint's thread pool, and afterwards chooses between a retry result, pause or stop, an abort
 * for a modified file, and completion. Each part is cut from the source into a temporary part
 * file, optionally MD5-summed and sent as a repeatable stream. The part directory is removed after
 * the run whatever its outcome.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.comm.io.RepeatableFileInputStream;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.common.utils.FileSpliter;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a file in parts: initiate (or continue the upload kept in the checkpoint), send the
 * parts with taskNum threads, then complete. Each part is first copied to its own file so a resend
 * sends the same bytes. The upload stops between parts when the request is no longer runnable or
 * is paused; the checkpoint then keeps the parts done.
 */
public class UploadOperation {
    private static final Logger log = LoggerFactory.getLogger(UploadOperation.class);

    private final MultipartOperation multipartOperation;
    private final ClientConfiguration config;

    public UploadOperation(MultipartOperation multipartOperation, ClientConfiguration config) {
        this.multipartOperation = multipartOperation;
        this.config = config;
    }

    public UploadFileResult uploadFile(UploadFileRequest request) throws Throwable {
        File file = new File(request.getUploadFile());
        // A size given in the request takes precedence over the file's current length.
        long size = request.getSize() != null ? request.getSize() : file.length();
        long partSize = request.getPartSize();
        // Ceiling division with at least one part; partSize must be above zero. For example, 25 MB
        // with 10 MB parts gives 3 parts, and an empty file gives 1.
        int total = (int) Math.max(1, (size + partSize - 1) / partSize);
        String checkpointFile = request.isEnableCheckpoint() ? request.getCheckpointFile() : null;
        ProgressListener listener = request.getProgressListener();

        UploadFileResult result = new UploadFileResult();
        result.setCheckpointFile(checkpointFile);

        UploadCheckpoint checkpoint = UploadCheckpoint.load(checkpointFile);
        // The modify time is part of the match, so a file changed since the checkpoint was saved
        // starts a new upload with a new id.
        if (checkpoint == null || !checkpoint.matches(request.getUploadFile(), size, request.getModifyTime(), partSize)) {
            GenericResult<InitiateMultipartUploadResult> initiated = multipartOperation.initiateMultipartUpload(
                    initiateRequest(request, size, partSize, total));
            if (!initiated.isSuccessful() || initiated.getData() == null) {
                // A failed initiate returns STATE_FAILED before any checkpoint is written.
                return failed(result, initiated.getMessage());
            }
            checkpoint = new UploadCheckpoint();
            checkpoint.setFile(request.getUploadFile());
            checkpoint.setSize(size);
            checkpoint.setModifyTime(request.getModifyTime());
            checkpoint.setPartSize(partSize);
            checkpoint.setUploadId(initiated.getData().getUploadID());
            // Saved at once, so the upload id is kept even if no part finishes.
            checkpoint.save(checkpointFile);
        }
        String uploadId = checkpoint.getUploadId();
        result.setId(uploadId);

        // On a resume only the bytes of unfinished parts are announced.
        ProgressPublisher.publishRequestContentLength(listener, checkpoint.remainingBytes());
        ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);

        // With a checkpoint, the parts directory sits beside it; otherwise a random name keeps
        // separate uploads from sharing part files.
        File partDir = new File(checkpointFile != null ? checkpointFile + ".parts"
                : System.getProperty("java.io.tmpdir") + File.separator + "upload-" + UUID.randomUUID());
        Throwable failure;
        try {
            List<Throwable> failures = checkpoint.runRemaining(total, request.getTaskNum(), checkpointFile, part -> {
                // Returning false, unlike the download's throw, leaves the part neither failed nor
                // done; the stop is examined after the run.
                if (stopped(request)) {
                    return false;
                }
                uploadPart(request, uploadId, part, size, partSize, partDir);
                return true;
            });
            // Only the first failure, in part order, is reported; any others are dropped.
            failure = failures.isEmpty() ? null : failures.get(0);
        } finally {
            // Runs in a finally block, so the part files are removed even when runRemaining is
            // interrupted.
            deleteDir(partDir);
        }

        if (failure != null) {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            // A TransportException with error code "11" is thrown to the caller instead of
            // becoming a retry result.
            if (failure instanceof TransportException && "11".equals(((TransportException) failure).getErrorCode())) {
                throw failure;
            }
            log.error("upload part of [{}] failed", request.getUploadFile(), failure);
            // Other failures yield STATE_RETRY, and the checkpoint keeps the parts that succeeded,
            // so a later call continues from them.
            result.setState(UploadFileResult.STATE_RETRY);
            result.setErrorMessage(failure instanceof TransportException
                    ? ((TransportException) failure).getErrorMessage() : failure.getMessage());
            return result;
        }
        // Checked after failures, so a failure wins over a stop. A set paused flag gives PAUSED
        // even when the request is also no longer runnable.
        if (stopped(request)) {
            result.setState(request.getPaused() != null && request.getPaused().get()
                    ? UploadFileResult.STATE_PAUSED : UploadFileResult.STATE_STOPPED);
            return result;
        }
        // Checked only after every part was sent. The server-side upload is aborted and the
        // checkpoint removed, so the next call starts over.
        if (request.isModified()) {
            abort(request, uploadId);
            UploadCheckpoint.delete(checkpointFile);
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            return failed(result, "file modified during upload: " + request.getUploadFile());
        }

        CompleteMultipartUploadRequest complete = new CompleteMultipartUploadRequest();
        complete.setEndpoint(request.getEndpoint());
        complete.setUploadID(uploadId);
        complete.setTotal(total);
        GenericResult<CompleteMultipartUploadResult> completed = multipartOperation.completeMultipartUpload(complete);
        // Any missing piece of the completion result counts as failure; the upload is aborted and
        // the checkpoint deleted, so this upload is not resumed.
        if (!completed.isSuccessful() || completed.getData() == null || completed.getData().getState() == null) {
            abort(request, uploadId);
            UploadCheckpoint.delete(checkpointFile);
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            // The server's own error message is preferred over the generic result message.
            return failed(result, completed.getData() != null && completed.getData().getErrorMessage() != null
                    ? completed.getData().getErrorMessage() : completed.getMessage());
        }
        // The state comes from the server as given, together with any error message it returned.
        result.setState(completed.getData().getState());
        result.setErrorMessage(completed.getData().getErrorMessage());
        ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        return result;
    }

    private static boolean stopped(UploadFileRequest request) {
        // True when the request is no longer runnable or its paused flag is set; a null flag
        // counts as not paused.
        return !request.runnable() || (request.getPaused() != null && request.getPaused().get());
    }

    private static UploadFileResult failed(UploadFileResult result, String message) {
        result.setState(UploadFileResult.STATE_FAILED);
        result.setErrorMessage(message);
        return result;
    }

    private static InitiateMultipartUploadRequest initiateRequest(UploadFileRequest request, long size, long partSize, int total) {
        InitiateMultipartUploadRequest initiate = new InitiateMultipartUploadRequest();
        initiate.setEndpoint(request.getEndpoint());
        initiate.setPath(request.getPath());
        initiate.setSize(size);
        initiate.setPartSize(partSize);
        initiate.setTotal(total);
        initiate.setHash(request.getHash());
        initiate.setHashType(request.getHashType());
        initiate.setModifyTimeMillis(request.getModifyTime());
        initiate.setChannel(request.getChannel());
        initiate.setNum(request.getNum());
        return initiate;
    }

    private void uploadPart(UploadFileRequest request, String uploadId, int partNumber, long size, long partSize,
                            File partDir) throws IOException {
        // For example, part 3 of a 25 MB file with 10 MB parts has offset 20 MB and length min(10,
        // 25 − 20) = 5 MB.
        long offset = (partNumber - 1) * partSize;
        long length = Math.min(partSize, size - offset);
        File partFile = new File(partDir, String.valueOf(partNumber));
        // The length check also catches a short copy, for example from a file that shrank after
        // its size was taken.
        if (!FileSpliter.split(request.getUploadFile(), offset, length, partFile) || partFile.length() != length) {
            throw new IOException("cannot read part " + partNumber + " of " + request.getUploadFile());
        }
        // try-with-resources closes the stream before the finally block deletes the part file.
        try (InputStream in = new RepeatableFileInputStream(partFile)) {
            UploadPartRequest partRequest = new UploadPartRequest();
            partRequest.setEndpoint(request.getEndpoint());
            partRequest.setUploadId(uploadId);
            partRequest.setPartNumber(partNumber);
            partRequest.setPartSize(length);
            partRequest.setInputStream(in);
            partRequest.setProgressListener(request.getProgressListener());
            if (config.isMD5CheckEnabled()) {
                // The digest is taken from the part file, the same bytes that are sent.
                partRequest.setMd5Digest(md5Base64(partFile));
            }
            GenericResult<UploadPartResult> uploaded = multipartOperation.uploadPart(partRequest);
            if (!uploaded.isSuccessful()) {
                // The exception thrown here becomes this part's failure in runRemaining's list,
                // and the part is not marked done.
                throw ExceptionFactory.createException(uploaded, false);
            }
            // The part's full length is reported here once the server has accepted it; a failed
            // part reports nothing here.
            ProgressPublisher.publishRequestBytesTransferred(request.getProgressListener(), length);
        } finally {
            // Deleted whether the part succeeded or not, so the parts directory holds only parts
            // in flight.
            partFile.delete();
        }
    }

    /**
     * Reads the file in 64 KiB blocks, so memory use does not grow with part size, and returns the
     * 16-byte digest as Base64 text.
     */
    static String md5Base64(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            return BinaryUtil.toBase64String(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Best effort: a runtime failure is logged and swallowed so that the caller still gets the
     * failure result, and the abort's own result is ignored.
     */
    private void abort(UploadFileRequest request, String uploadId) {
        try {
            AbortMultipartUploadRequest abort = new AbortMultipartUploadRequest();
            abort.setEndpoint(request.getEndpoint());
            abort.setUploadId(uploadId);
            multipartOperation.abortMultipartUpload(abort);
        } catch (RuntimeException e) {
            log.warn("abort multipart upload {} failed", uploadId, e);
        }
    }

    /**
     * Removes the files one level deep and then the directory; delete results are ignored, so a
     * directory that still has contents stays.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
