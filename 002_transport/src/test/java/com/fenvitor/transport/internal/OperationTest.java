/*
 * Checks ObjectOperation and MultipartOperation over FakeServiceClient: how URLs and headers are
 * built, how listings are parsed, which failures throw, which requests are retried, and which
 * arguments uploadPart rejects. config() keeps the default retry decisions but removes the pause,
 * so retries happen at once.
 */
package com.fenvitor.transport.internal;

import static com.fenvitor.transport.internal.FakeServiceClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.ListObjectsRequest;
import com.fenvitor.transport.model.MkdirRequest;
import com.fenvitor.transport.model.UploadPartRequest;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.Test;

class OperationTest {
    private final DefaultCredentialProvider credentials =
            new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", "jwt"));

    private static ClientConfiguration config() {
        ClientConfiguration config = new ClientConfiguration();
        // Only the delay is overridden; whether to retry is still decided by DefaultRetryStrategy.
        config.setRetryStrategy(new ServiceClient.DefaultRetryStrategy() {
            @Override
            public long getPauseDelay(int retries) {
                return 0;
            }
        });
        return config;
    }

    private static ListObjectsRequest list() {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setEndpoint("localhost:8080");
        request.setId(7L);
        return request;
    }

    @Test
    void listSendsTokenHeaderAndParsesEntries() {
        // The unknown extra field is ignored, and the modified value in yyyy-MM-dd HH:mm:ss form
        // is parsed into a LocalDateTime.
        FakeServiceClient client = new FakeServiceClient(config(), (r, b) -> json(
                "{\"code\":1,\"data\":[{\"id\":3,\"name\":\"a b.txt\",\"type\":\"2\",\"size\":5,"
                        + "\"modified\":\"2024-01-02 03:04:05\",\"extra\":1}]}"));
        GenericResult<List<FileMode>> result = new ObjectOperation(client, credentials).listObjects(list());

        RequestMessage sent = client.requests.get(0);
        assertEquals("http://localhost:8080/resource/file/sub-files?id=7", sent.buildUrl());
        assertEquals("jwt", sent.getHeaders().get("X-JWT-TOKEN"));
        assertTrue(result.isSuccessful());
        assertEquals("a b.txt", result.getData().get(0).getName());
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), result.getData().get(0).getModified());

        // after login the credentials are emptied: no header, the session cookie authenticates
        credentials.setCredentials(new TokenCredentials("", ""));
        new ObjectOperation(client, credentials).listObjects(list());
        assertFalse(client.requests.get(1).getHeaders().containsKey(""));
        assertEquals(1, client.requests.get(1).getHeaders().size()); // only User-Agent
    }

    @Test
    void invalidTokenAndHttpErrorsThrowWithoutRetry() {
        // Envelope code 11 becomes a TransportException that is not retried, so exactly one
        // request goes out.
        FakeServiceClient token = new FakeServiceClient(config(), (r, b) -> json("{\"code\":11,\"message\":\"bad\"}"));
        TransportException e = assertThrows(TransportException.class,
                () -> new ObjectOperation(token, credentials).listObjects(list()));
        assertEquals("11", e.getErrorCode());
        assertFalse(e.isShouldRetry());
        assertEquals(1, token.requests.size());

        // A 404 with a plain-text body throws with the HTTP status as its error code.
        FakeServiceClient missing = new FakeServiceClient(config(),
                (r, b) -> FakeServiceClient.response(404, "text/plain", new byte[0]));
        assertEquals("404", assertThrows(TransportException.class,
                () -> new ObjectOperation(missing, credentials).listObjects(list())).getErrorCode());
    }

    @Test
    void onlyRetryablePostsAreSentAgain() {
        AtomicInteger calls = new AtomicInteger();
        // The first, third and every other odd-numbered call is refused, and the calls in between
        // succeed, so each operation fails on its first attempt.
        FakeServiceClient.Handler refusedOnce = (r, b) -> {
            if (calls.getAndIncrement() % 2 == 0) {
                throw new HttpHostConnectException(new java.io.IOException("refused"), new HttpHost("localhost"));
            }
            return json("{\"code\":1,\"data\":{\"uploadID\":\"u1\"}}");
        };
        FakeServiceClient client = new FakeServiceClient(config(), refusedOnce);
        MkdirRequest mkdir = new MkdirRequest();
        mkdir.setEndpoint("http://localhost");
        // mkdir is not retried: the refusal surfaces as ConnectionRefused after a single request.
        TransportException e = assertThrows(TransportException.class,
                () -> new ObjectOperation(client, credentials).mkdir(mkdir));
        assertEquals("ConnectionRefused", e.getErrorCode());
        assertEquals(1, client.requests.size());

        InitiateMultipartUploadRequest initiate = new InitiateMultipartUploadRequest();
        initiate.setEndpoint("http://localhost");
        calls.set(0);
        // After calls is reset, initiate is refused once and then succeeds on the retry, so the
        // count goes from 1 (the earlier mkdir) to 3.
        GenericResult<?> result = new MultipartOperation(client, credentials).initiateMultipartUpload(initiate);
        assertTrue(result.isSuccessful());
        assertEquals(3, client.requests.size());
    }

    @Test
    void uploadPartChecksNumberAndSendsHeaders() {
        FakeServiceClient client = new FakeServiceClient(config(), (r, b) -> {
            // Only partSize bytes of the six-byte stream are sent, so the body is abc.
            assertEquals("abc", new String(b));
            return json("{\"code\":1,\"data\":{}}");
        });
        MultipartOperation operation = new MultipartOperation(client, credentials);
        UploadPartRequest part = new UploadPartRequest();
        part.setEndpoint("http://localhost");
        part.setUploadId("u1");
        part.setInputStream(new ByteArrayInputStream("abcdef".getBytes()));
        part.setPartSize(3);
        part.setMd5Digest("md5");

        // Part numbers outside 1 to 10000 are rejected before any request is sent.
        part.setPartNumber(0);
        assertThrows(IllegalArgumentException.class, () -> operation.uploadPart(part));
        part.setPartNumber(10001);
        assertThrows(IllegalArgumentException.class, () -> operation.uploadPart(part));
        assertTrue(client.requests.isEmpty());

        part.setPartNumber(10000);
        assertEquals(3, operation.uploadPart(part).getData().getPartSize());
        RequestMessage sent = client.requests.get(0);
        assertEquals("10000", sent.getHeaders().get("X-PART-NUMBER"));
        assertEquals("u1", sent.getHeaders().get("X-UPLOAD-ID"));
        assertEquals("md5", sent.getHeaders().get("Content-MD5"));
        assertEquals(3, sent.getContentLength());

        // An empty upload id and a missing input stream are both rejected as arguments.
        part.setUploadId("");
        assertThrows(IllegalArgumentException.class, () -> operation.uploadPart(part));
        part.setUploadId("u1");
        part.setInputStream(null);
        assertThrows(IllegalArgumentException.class, () -> operation.uploadPart(part));
    }
}
