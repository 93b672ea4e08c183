package com.fenvitor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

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
        HttpHeaders headers = new HttpHeaders();
        headers.set("userId", USER_ID);
        StaticObjects.authToken = new TestRestTemplate().exchange(stubAddress + "/userToken", HttpMethod.GET,
                new HttpEntity<>(headers), String.class).getBody();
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
