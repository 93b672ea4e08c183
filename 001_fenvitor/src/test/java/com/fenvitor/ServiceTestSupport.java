package com.fenvitor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.StubsApplication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The whole service as XneoTransportApplication starts it, against the stand-ins of stubs/ started
 * in this JVM; each test class runs in a JVM of its own (surefire reuseForks=false), since the
 * service keeps its settings in static fields. A subclass may set GlobalConfig.mode in its own
 * static block.
 */
@SpringBootTest(classes = XneoTransportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestSupport {

    protected static final String USER_ID = "42";
    protected static Path work;
    protected static String stubAddress;
    protected static ConfigurableApplicationContext stubs;

    static {
        GlobalConfig.currentUserId = USER_ID;
        GlobalConfig.region = "1";
        GlobalConfig.mode = "COMMON";
    }

    @LocalServerPort
    protected int port;

    protected final TestRestTemplate rest = new TestRestTemplate();

    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) throws IOException {
        GlobalConfig.initDownloadRoot();
        work = Files.createTempDirectory("service-test");
        stubs = new SpringApplicationBuilder(StubsApplication.class).run("--server.port=0", "--stubs.xneo-port=-1",
                "--stubs.storage=" + work.resolve("storage"), "--stubs.release-dir=" + work.resolve("release"));
        stubAddress = "http://127.0.0.1:" + stubs.getEnvironment().getProperty("local.server.port");
        StaticObjects.authToken = userToken(USER_ID);
        registry.add("platform.address", () -> stubAddress);
        registry.add("xneo.address", () -> stubAddress);
        registry.add("release.url", () -> stubAddress + "/release-version/product?productId=4&profile=prod&branch=windows");
        registry.add("data-dir", () -> work.resolve("data").toString());
    }

    /** Calls the service; the reply is the whole body, {code, message, data} for the JSON endpoints. */
    protected JsonNode call(HttpMethod method, String path, Object body) {
        return exchange("http://127.0.0.1:" + port + path, method, body);
    }

    /** Calls a stand-in with the auth token the service holds. */
    protected JsonNode stub(HttpMethod method, String path, Object body) {
        return exchange(stubAddress + path, method, body);
    }

    private JsonNode exchange(String url, HttpMethod method, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
        return rest.exchange(url, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    /** An auth token of the user, as the desktop client stand-in hands it out. */
    protected static String userToken(String userId) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("userId", userId);
        return new TestRestTemplate().exchange(stubAddress + "/userToken", HttpMethod.GET, new HttpEntity<>(headers),
                String.class).getBody();
    }

    /** Makes work/downloads the download root, results landing right under it (rule 1), MD5 check off. */
    protected Path downloadRoot() throws IOException {
        Path root = Files.createDirectories(work.resolve("downloads"));
        assertEquals(1, call(HttpMethod.POST, "/system", Map.of("aspera", 0, "md5", 0, "downloadRoot", root.toString(),
                "duplicateFileNamePolicy", "1", "modifiedTimePolicy", "1", "chooseDownloadPath", 1)).get("code").asInt());
        return root;
    }

    /** Creates an upload task as the desktop client does: a list file, one local path a line. */
    protected JsonNode createUploadTask(String id, List<Path> files) throws IOException {
        Path list = Files.write(work.resolve(id + ".list"), files.stream().map(Path::toString).toList());
        return call(HttpMethod.POST, "/upload-task", Map.of("id", id, "name", id, "target", list.toString(), "farm", 1,
                "user", USER_ID));
    }

    /** The element of the list whose field has this text, a MissingNode when there is none. */
    protected static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode element : list) {
            if (value.equals(element.path(field).asText())) {
                return element;
            }
        }
        return MissingNode.getInstance();
    }

    /** Where the transporter stand-in keeps the file of this key (FileStore: files/KEY under its storage). */
    protected static Path storage(String key) {
        return work.resolve("storage/files").resolve(key);
    }

    /** Writes the file, making its folders first. */
    protected static Path write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    /** The files of this name at any depth under root. */
    protected static List<Path> found(Path root, String name) {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.getFileName().toString().equals(name)).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    protected static void assertSameBytes(Path expected, Path actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), actual.toString());
    }

    /** Waits up to the given seconds for the condition. */
    protected static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }
}
