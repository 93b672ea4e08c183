/*
 * Runs UploadOperation and DownloadOperation end to end over FakeServiceClient, whose handler
 * answers by resource path or by Range header. The upload test makes three passes over one file
 * with one checkpoint: paused after initiate, resumed to completion, then aborted when the modify
 * time no longer matches. The download test first pauses before any request, then fetches the file
 * in ranged parts and checks the joined result and the cleanup of the temporary file.
 */
package com.fenvitor.transport.internal;

import static com.fenvitor.transport.internal.FakeServiceClient.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferTest {
    @TempDir
    Path dir;

    private final DefaultCredentialProvider credentials =
            new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", "jwt"));

    /**
     * Joins the resource paths in send order, so whole request sequences can be compared as one
     * string.
     */
    private static String paths(FakeServiceClient client) {
        return client.requests.stream().map(RequestMessage::getResourcePath).collect(Collectors.joining(","));
    }

    /**
     * 100 KiB parts split the 250 KiB file into 100, 100 and 50 KiB. Each pass uses the same
     * checkpoint path, and the pause flag is taken from the listener, so setting listener.paused
     * stops the upload.
     */
    private UploadFileRequest uploadRequest(Path file, DefaultProgressListener listener) throws Exception {
        UploadFileRequest request = new UploadFileRequest();
        request.setEndpoint("http://localhost");
        request.setUploadFile(file.toString());
        request.setSize(Files.size(file));
        request.setModifyTime(Files.getLastModifiedTime(file).toMillis());
        request.setPath("a/f.bin");
        request.setPartSize(100 * 1024);
        request.setEnableCheckpoint(true);
        request.setCheckpointFile(dir.resolve("f.ucp").toString());
        request.setRunnable(new AtomicBoolean(true));
        request.setPaused(listener.getPaused());
        request.setProgressListener(listener);
        return request;
    }

    @Test
    void uploadSendsPartsResumesFromCheckpointAndStopsWhenPaused() throws Throwable {
        byte[] data = new byte[250 * 1024];
        new Random(1).nextBytes(data);
        Path file = dir.resolve("f.bin");
        Files.write(file, data);
        byte[] received = new byte[data.length];
        FakeServiceClient client = new FakeServiceClient(new ClientConfiguration(), (r, body) -> {
            switch (r.getResourcePath()) {
                case "resource/multipart/initiate":
                    return json("{\"code\":1,\"data\":{\"uploadID\":\"u1\"}}");
                case "resource/multipart/part":
                    int part = Integer.parseInt(r.getHeaders().get("X-PART-NUMBER"));
                    // Part numbers start at 1, so part n lands at offset (n-1) × 102,400; part 3
                    // starts at 204,800 and copies its 51,200 bytes.
                    System.arraycopy(body, 0, received, (part - 1) * 100 * 1024, body.length);
                    return json("{\"code\":1,\"data\":{}}");
                default:
                    // Every other path, complete and abort alike, answers with state 41.
                    return json("{\"code\":1,\"data\":{\"state\":41}}");
            }
        });
        UploadOperation upload = new UploadOperation(new MultipartOperation(client, credentials), new ClientConfiguration());

        DefaultProgressListener paused = new DefaultProgressListener("t");
        // With the pause already set, only initiate is sent and the result reports the paused
        // state.
        paused.paused.set(true);
        UploadFileResult result = upload.uploadFile(uploadRequest(file, paused));
        assertEquals(UploadFileResult.STATE_PAUSED, result.getState());
        assertEquals("resource/multipart/initiate", paths(client));

        // the checkpoint keeps the upload id: no second initiate, and parts 1..3 then complete
        DefaultProgressListener listener = new DefaultProgressListener("t");
        result = upload.uploadFile(uploadRequest(file, listener));
        assertEquals((byte) 41, result.getState());
        assertEquals("u1", result.getId());
        assertArrayEquals(data, received);
        assertEquals("resource/multipart/initiate," + "resource/multipart/part,".repeat(3)
                + "resource/multipart/complete", paths(client));
        // All 256,000 bytes were counted, so progress reaches 100.
        assertEquals(100, listener.progress().getProgress());
        assertTrue(listener.isComplete());

        // a file changed since it was listed is aborted instead of completed
        client.requests.clear();
        UploadFileRequest changed = uploadRequest(file, new DefaultProgressListener("t"));
        // A modify time of 1 ms differs from the file's real one, so the job ends as failed and
        // the checkpoint is deleted.
        changed.setModifyTime(1L);
        result = upload.uploadFile(changed);
        assertEquals(UploadFileResult.STATE_FAILED, result.getState());
        assertTrue(paths(client).endsWith("resource/multipart/abort"));
        assertFalse(Files.exists(dir.resolve("f.ucp")));
    }

    @Test
    void downloadJoinsRangedPartsAndReportsPause() throws Throwable {
        // Two full parts plus 10 bytes gives three ranged requests, the last one covering only 10
        // bytes.
        byte[] data = new byte[(int) DownloadFileRequest.PART_SIZE * 2 + 10];
        new Random(2).nextBytes(data);
        FakeServiceClient client = new FakeServiceClient(new ClientConfiguration(), (r, body) -> {
            assertEquals("k/1.exr", r.getParameters().get("key"));
            // The header has the form bytes=start-end: substring(6) drops "bytes=", and because
            // the end is inclusive, copyOfRange takes end + 1.
            long[] range = Arrays.stream(r.getHeaders().get("Range").substring(6).split("-"))
                    .mapToLong(Long::parseLong).toArray();
            ResponseMessage response = FakeServiceClient.response(206, "application/octet-stream",
                    Arrays.copyOfRange(data, (int) range[0], (int) range[1] + 1));
            response.addHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + data.length);
            return response;
        });
        DownloadOperation download = new DownloadOperation(new ObjectOperation(client, credentials));
        Path target = dir.resolve("out/1.exr");
        DefaultProgressListener listener = new DefaultProgressListener("t");
        DownloadFileRequest request = new DownloadFileRequest();
        request.setEndpoint("http://localhost");
        request.setTempDownloadFile(target.toString());
        request.setTotalSize(data.length);
        request.setTaskNum(2);
        request.setParameters(new java.util.HashMap<>(java.util.Map.of("key", "k/1.exr")));
        request.setProgressListener(listener);
        request.setPaused(listener.getPaused());

        // Pausing before the start gives a failed result with the error code "paused" and sends no
        // request at all.
        listener.paused.set(true);
        DownloadFileResult result = download.downloadFile(request);
        assertFalse(result.isSuccessful());
        assertEquals("paused", result.getErrorCode());
        assertTrue(client.requests.isEmpty());

        listener.paused.set(false);
        // The same request object is reused, so the second call fetches with the same key, target
        // and listener.
        result = download.downloadFile(request);
        assertTrue(result.isSuccessful());
        assertArrayEquals(data, Files.readAllBytes(target));
        assertEquals(3, client.requests.size());
        // After success the .tmp file next to the target no longer exists.
        assertFalse(Files.exists(dir.resolve("out/1.exr.tmp")));
        assertEquals(100, listener.progress().getProgress());
    }
}
