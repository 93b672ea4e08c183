/*
 * Downloads one remote file by ranged requests into a preallocated temporary file. downloadFile
 * sets up or reuses the checkpoint and temp file, then runs downloadPart for each part not yet
 * done through UploadCheckpoint's thread pool. It then sorts the part outcomes into paused, failed
 * or finished, and on success moves the temp file into place. Each part writes only its own byte
 * slice of the temp file, so parts can finish in any order on different threads.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.utils.FileNameUtils;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GetObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a file in ranged parts of DownloadFileRequest.PART_SIZE with taskNum threads into
 * "<file>.tmp", then moves it to the download file. With a checkpoint, the parts already written
 * are kept when the download stops or fails and are skipped by the next call.
 */
public class DownloadOperation {
    private static final Logger log = LoggerFactory.getLogger(DownloadOperation.class);

    private final ObjectOperation objectOperation;

    public DownloadOperation(ObjectOperation objectOperation) {
        this.objectOperation = objectOperation;
    }

    /** A part that stopped because the download was paused or stopped. */
    private static class StoppedException extends RuntimeException {
    }

    public DownloadFileResult downloadFile(DownloadFileRequest request) throws Throwable {
        long size = request.getTotalSize();
        long partSize = DownloadFileRequest.PART_SIZE;
        // Ceiling division with at least one part. For example, 25 MB with 10 MB parts gives 3
        // parts, and an empty file gives 1.
        int total = (int) Math.max(1, (size + partSize - 1) / partSize);
        Path target = Paths.get(request.getDownloadFile());
        File temp = new File(target + ".tmp");
        // Without checkpointing this is null, so load returns null, save does nothing and every
        // call starts fresh.
        String checkpointFile = request.isEnableCheckpoint() ? request.getCheckpointFile() : null;
        ProgressListener listener = request.getProgressListener();
        DownloadFileResult result = new DownloadFileResult();

        UploadCheckpoint checkpoint = UploadCheckpoint.load(checkpointFile);
        // The modify time is matched as null, so only the path, size and part size identify a
        // download. A temp file of the wrong length, for example one that was removed, also forces
        // a restart from nothing.
        if (checkpoint == null || !checkpoint.matches(target.toString(), size, null, partSize)
                || temp.length() != size) {
            checkpoint = new UploadCheckpoint();
            checkpoint.setFile(target.toString());
            checkpoint.setSize(size);
            checkpoint.setPartSize(partSize);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            try (RandomAccessFile raf = new RandomAccessFile(temp, "rw")) {
                // Preallocating the full size lets every part seek straight to its offset; on an
                // existing file this truncates or extends it.
                raf.setLength(size);
            }
            checkpoint.save(checkpointFile);
        }

        // On a resume only the bytes still to fetch are announced, matching what the remaining
        // parts will report.
        ProgressPublisher.publishResponseContentLength(listener, checkpoint.remainingBytes());
        ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);

        Throwable failure = null;
        boolean stopped = false;
        // Checked before each part starts. Throwing turns the part into a failure outcome, so it
        // is not marked complete and is recognised below as a stop.
        for (Throwable cause : checkpoint.runRemaining(total, request.getTaskNum(), checkpointFile, part -> {
            if (request.stopped()) {
                throw new StoppedException();
            }
            downloadPart(request, temp, part, total, size, partSize);
            return true;
        })) {
            // Several parts may stop; any other failure takes precedence, and only the first such
            // failure is kept.
            if (cause instanceof StoppedException) {
                stopped = true;
            } else if (failure == null) {
                failure = cause;
            }
        }

        // Reported as paused only when no part failed for another reason; no failure event is
        // published, and a checkpoint, if any, is kept.
        if (failure == null && stopped) {
            result.setSuccessful(false);
            result.setErrorCode(DownloadFileResult.PAUSED);
            result.setErrorMessage("download paused");
        } else if (failure != null) {
            log.error("download [{}] failed", target, failure);
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            result.setSuccessful(false);
            if (failure instanceof TransportException) {
                result.setErrorCode(((TransportException) failure).getErrorCode());
                result.setErrorMessage(((TransportException) failure).getErrorMessage());
            } else {
                // Falls back to toString so the error message is not null when the exception has
                // no message.
                result.setErrorMessage(failure.getMessage() != null ? failure.getMessage() : failure.toString());
            }
        } else {
            // With autoRename, the name from FileNameUtils is used in place of the target path.
            Path destination = request.isAutoRename() ? FileNameUtils.generateUniqueName(target.toString()) : target;
            Files.move(temp.toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
            // The checkpoint is deleted only after the move succeeds; if the move throws, the temp
            // file and checkpoint remain.
            UploadCheckpoint.delete(checkpointFile);
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
            result.setSuccessful(true);
            return result;
        }
        // A temp file without a checkpoint cannot be resumed, so it is removed; with a checkpoint
        // it is kept for the next call.
        if (checkpointFile == null) {
            temp.delete();
        }
        return result;
    }

    private void downloadPart(DownloadFileRequest request, File temp, int partNumber, int total, long size,
                              long partSize) throws IOException {
        // Part numbers start at 1, so part 3 with 10 MB parts starts at 20 MB.
        long start = (partNumber - 1) * partSize;
        // The last part may be shorter: with a 25 MB file, part 3 is 5 MB.
        long length = Math.min(partSize, size - start);
        GetObjectRequest get = new GetObjectRequest();
        get.setEndpoint(request.getEndpoint());
        get.setAbsoluteUrl(request.getAbsoluteUrl());
        get.setParameters(new LinkedHashMap<>(request.getParameters()));
        // A single-part download sets no range and reads the whole body.
        if (total > 1) {
            get.setRange(new long[]{start, start + length - 1});
        }
        FileObject object = objectOperation.getObject(get);
        // The alias closes the FileObject together with the file even when the status check below
        // throws.
        try (FileObject closing = object; RandomAccessFile raf = new RandomAccessFile(temp, "rw")) {
            if (!object.isSuccessful() || object.getObjectContent() == null) {
                TransportUtils.safeCloseResponse(object.getResponse());
                throw new TransportException(object.getMessage(), String.valueOf(object.getCode()));
            }
            raf.seek(start);
            InputStream in = object.getObjectContent();
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int n;
            // Each read is capped at the bytes left in this part, so a longer body never writes
            // into the next part's slice.
            while (written < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - written))) != -1) {
                raf.write(buffer, 0, n);
                written += n;
                ProgressPublisher.publishResponseBytesTransferred(request.getProgressListener(), n);
                // Checked after every buffer, so a pause takes effect mid-part. The object is
                // force-closed and the part stays unfinished, to be fetched again in full later.
                if (request.stopped()) {
                    object.forcedClose();
                    throw new StoppedException();
                }
            }
            // A body that ends early fails the part; the bytes already written stay in the temp
            // file, but the part is not marked done.
            if (written != length) {
                throw new TransportException("part " + partNumber + " ended after " + written + " of " + length + " bytes",
                        "IncompleteBody");
            }
        }
    }
}
