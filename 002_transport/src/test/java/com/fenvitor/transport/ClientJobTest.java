/*
 * Runs the library's end-to-end jobs against an in-process Spring Boot server. The server is
 * started once for the whole class on a free port and keeps its storage under the shared temporary
 * directory. startTransporter trades a user token for a farm JWT, and each test then builds
 * DefaultClient instances from that JWT. The static helpers write seeded random files, fill
 * upload, stat and download requests, and look entries up by name in a folder listing. Server
 * state persists between tests, so each test works under its own remote paths (scenes/, renders/)
 * to stay independent of test order.
 */
package com.fenvitor.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.*;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.StubsApplication;

/**
 * The library's jobs against the transporter stand-in (stubs/) started in-process: login, folders,
 * whole and multipart uploads, ranged downloads, deletion, and the refusals the jobs rely on.
 */
class ClientJobTest {
    @TempDir
    static Path dir;
    static ConfigurableApplicationContext stubs;
    static String endpoint;
    static String jwt;

    @BeforeAll
    static void startTransporter() throws Exception {
        // Port 0 makes the server choose a free port, which is read back from local.server.port on
        // the next line; storage is pointed into the temp directory.
        stubs = new SpringApplicationBuilder(StubsApplication.class)
                .run("--server.port=0", "--stubs.xneo-port=-1", "--stubs.storage=" + dir.resolve("storage"));
        endpoint = "http://127.0.0.1:" + stubs.getEnvironment().getProperty("local.server.port");
        HttpClient http = HttpClient.newHttpClient();
        // The token exchange has two steps: the userId header yields an auth string, which is then
        // sent as X-AUTH-TOKEN to get the farm token JSON.
        String auth = http.send(HttpRequest.newBuilder(URI.create(endpoint + "/userToken")).header("userId", "u1").build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String farmToken = http.send(HttpRequest.newBuilder(URI.create(endpoint + "/xneo-console/transport/token?farmId=1"))
                .header("X-AUTH-TOKEN", auth).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The JWT sits under /data/data/token, read with a JSON Pointer; a wrong path does not
        // fail here but only later, when calls are refused.
        jwt = new ObjectMapper().readTree(farmToken).at("/data/data/token").asText();
    }

    @AfterAll
    static void stopTransporter() {
        // Closing the context stops the server after the last test of the class.
        stubs.close();
    }

    /**
     * Each call builds an independent client whose configuration differs from the defaults only in
     * the endpoint; the token always travels in the X-JWT-TOKEN header.
     */
    static DefaultClient client(String token) {
        ClientConfiguration config = new ClientConfiguration();
        config.setEndpoint(endpoint);
        return new DefaultClient(new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", token)), config);
    }

    /**
     * Random is seeded with the size, so the content depends only on the size: two 5000-byte files
     * get identical bytes. An existing file of the same name is overwritten.
     */
    static Path file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(dir.resolve(name), bytes);
    }

    /**
     * The hash is derived from the remote path, so later checks can predict it as "hash-" plus the
     * key; the runnable flag starts out true.
     */
    static UploadFileRequest upload(Path file, String path) throws Exception {
        UploadFileRequest request = new UploadFileRequest();
        request.setUploadFile(file.toString());
        request.setPath(path);
        request.setSize(Files.size(file));
        request.setModifyTime(Files.getLastModifiedTime(file).toMillis());
        request.setHash("hash-" + path);
        request.setHashType("1");
        request.setChannel("11");
        request.setRunnable(new AtomicBoolean(true));
        return request;
    }

    /**
     * Returns the first entry with that name, or null when there is none; the delete check relies
     * on this null. A failed listing fails the test instead of returning null.
     */
    static FileMode entry(DefaultClient client, long folder, String name) {
        ListObjectsRequest list = new ListObjectsRequest();
        list.setId(folder);
        GenericResult<List<FileMode>> listed = client.listObjects(list);
        assertTrue(listed.isSuccessful());
        return listed.getData().stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    /**
     * Id, parent and type are all copied from a listed entry, so this helper works only on entries
     * found through entry().
     */
    static GenericResult<StatObjectResult> stat(DefaultClient client, FileMode file) {
        StatObjectRequest stat = new StatObjectRequest();
        stat.setId(file.getId());
        stat.setParent(file.getParent());
        stat.setType(file.getType());
        return client.statObject(stat);
    }

    /**
     * The object is addressed only by its key parameter and fetched by two tasks.
     */
    static DownloadFileResult download(DefaultClient client, String key, long size, Path target) throws Throwable {
        DownloadFileRequest request = new DownloadFileRequest();
        request.setTempDownloadFile(target.toString());
        request.setTotalSize(size);
        request.setTaskNum(2);
        request.setParameters(Map.of("key", key));
        return client.downloadFile(request);
    }

    @Test
    void storedFilesAreListedFoundAndDeleted() throws Exception {
        DefaultClient client = client(jwt);
        // The login must succeed before the folder can be created.
        assertTrue(client.login(new LoginRequest()).isSuccessful());

        MkdirRequest mkdir = new MkdirRequest();
        mkdir.setParent(0L);
        mkdir.setName("scenes");
        assertTrue(client.mkdir(mkdir).isSuccessful());
        // mkdir returns no id that is used here, so the folder is looked up by name under the root
        // id 0.
        FileMode folder = entry(client, 0, "scenes");
        assertNotNull(folder);

        Path small = file("small.ma", 5000);
        UploadFileResult put = client.putObject(upload(small, "scenes/small.ma"));
        // A whole-object put is expected to report state 10, while the multipart job in the next
        // test reports 11.
        assertEquals((byte) 10, put.getState());

        // The remote path scenes/small.ma puts the file inside the folder created above, so it is
        // listed under that folder's id.
        FileMode stored = entry(client, folder.getId(), "small.ma");
        assertEquals(5000L, stored.getSize());
        GenericResult<StatObjectResult> stat = stat(client, stored);
        assertTrue(stat.isSuccessful());
        assertEquals("small.ma", stat.getData().getName());
        assertEquals(folder.getId(), stat.getData().getParent());

        Meta held = new Meta();
        held.setKey("scenes/small.ma");
        held.setHash("hash-scenes/small.ma");
        Meta unknown = new Meta();
        unknown.setKey("scenes/other.ma");
        unknown.setHash("hash-scenes/other.ma");
        ExistsObjectsRequest exists = new ExistsObjectsRequest();
        exists.setMetaList(List.of(held, unknown));
        // Only the hash of the stored object comes back; the unknown meta is left out of the set.
        assertEquals(Set.of("hash-scenes/small.ma"), client.existsObjects(exists).getData().getHashSet());

        // Only the folder id is set, and the failing stat afterwards shows that deleting the
        // folder also removes the file inside it.
        FileMode toDelete = new FileMode();
        toDelete.setId(folder.getId());
        DeleteObjectsRequest delete = new DeleteObjectsRequest();
        delete.setFileModeList(List.of(toDelete));
        assertTrue(client.deleteObjects(delete).isSuccessful());
        assertEquals(null, entry(client, 0, "scenes"));
        assertFalse(stat(client, stored).isSuccessful());
    }

    @Test
    void largeFileGoesUpInPartsAndComesBackInRanges() throws Throwable {
        DefaultClient client = client(jwt);
        client.login(new LoginRequest());
        // 10,485,760 + 300,000 = 10,785,760 bytes, so 4 MiB parts give three parts: 4,194,304,
        // 4,194,304 and 2,397,152 bytes.
        int size = 10 * 1024 * 1024 + 300_000;
        Path big = file("big.bin", size);
        UploadFileRequest request = upload(big, "renders/big.bin");
        request.setPartSize(4 * 1024 * 1024);

        UploadFileResult uploaded = client.uploadFile(request);
        assertEquals((byte) 11, uploaded.getState());
        StatMultipartRequest states = new StatMultipartRequest();
        states.setIds(List.of(uploaded.getId()));
        // statMultipart maps each upload id to a state byte; this upload is expected to be at 41.
        assertEquals((byte) 41, client.statMultipart(states).getData().getMap().get(uploaded.getId()));

        Path back = dir.resolve("back.bin");
        DownloadFileResult downloaded = download(client, "renders/big.bin", size, back);
        // If the download fails, its error message becomes the assertion message.
        assertTrue(downloaded.isSuccessful(), downloaded.getErrorMessage());
        assertArrayEquals(Files.readAllBytes(big), Files.readAllBytes(back));
    }

    @Test
    void wrongTokenAndMissingObjectsAreRefused() throws Throwable {
        // Changing the last two characters alters the token, and the server refuses it with code
        // 11.
        DefaultClient stranger = client(jwt.substring(0, jwt.length() - 2) + "xx");
        // A refused login throws TransportException instead of returning an unsuccessful result,
        // and listing behaves the same way.
        TransportException refused = assertThrows(TransportException.class, () -> stranger.login(new LoginRequest()));
        assertEquals("11", refused.getErrorCode());
        ListObjectsRequest list = new ListObjectsRequest();
        list.setId(0L);
        assertEquals("11", assertThrows(TransportException.class, () -> stranger.listObjects(list)).getErrorCode());

        DefaultClient client = client(jwt);
        client.login(new LoginRequest());
        // A missing key does not throw: the result is unsuccessful with code 404, and no target
        // file is left behind.
        DownloadFileResult missing = download(client, "renders/none.bin", 10, dir.resolve("none.bin"));
        assertFalse(missing.isSuccessful());
        assertEquals("404", missing.getErrorCode());
        assertFalse(Files.exists(dir.resolve("none.bin")));
    }
}
