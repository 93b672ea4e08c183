/*
 * Runs the message-queue reader and the keep-alive processor by hand against the running service
 * and the stub server, instead of waiting for their schedule. Messages are first posted to the
 * stub queue; one run() then drains and handles them. The test reads the effects from the download
 * root, the service's task list, its server-sent event stream and the stub console's alive record.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs StartupConfig schedules, run directly where their schedule is too slow. */
class BackgroundJobsTest extends ServiceTestSupport {
    /**
     * Queue path on the stub server. POST adds a message there, and GET returns the messages not
     * yet acknowledged under data.data.
     */
    private static final String QUEUE = "/rendermqu/messages?product=1&event=directional";

    @Resource
    private MessageQueueReader messageQueueReader;
    @Resource
    private KeepAliveProcessor keepAliveProcessor;

    @Test
    void outputResultMessageDownloadsTheJobOnceAndOtherTypesAreOnlyAcknowledged() throws Exception {
        Path root = downloadRoot();
        // The stored key Images/8101/8102/shot_0001.png ties the result file to the group and job
        // that the message names as id and subId.
        long group = 8101, job = 8102;
        // Creates group 8101 on the stub render farm, with a scene name and software type, so the
        // group the message names exists there.
        stub(HttpMethod.PUT, "/renderhippo/groups", Map.of("id", group, "name", "D:\\scenes\\shot.max", "taskId", "t1",
                "softwareType", 3));
        byte[] bytes = "frame one".getBytes();
        write(storage("Images/" + group + "/" + job + "/shot_0001.png"), bytes);
        Map<String, Object> output = Map.of("type", "OUTPUT_RESULT", "id", group, "subId", job, "isKey", 0);
        // The same OUTPUT_RESULT message is posted twice. The task list later holds one task with
        // totalNumber 1, so the duplicate adds no second download.
        stub(HttpMethod.POST, QUEUE, output);
        stub(HttpMethod.POST, QUEUE, output);
        // a message of another type makes no download task, yet it is acknowledged too
        stub(HttpMethod.POST, QUEUE, Map.of("type", "OUTPUT_RESULT_NO", "id", 999999));

        messageQueueReader.run();

        // An empty queue after one run shows that all three messages were acknowledged, including
        // the one of an unknown type.
        assertEquals(0, stub(HttpMethod.GET, QUEUE, null).at("/data/data").size());
        // The download happens after run() returns, so the check polls for up to 20 seconds.
        assertTrue(await(20, () -> found(root, "shot_0001.png").size() == 1), "result downloaded under the root");
        assertArrayEquals(bytes, Files.readAllBytes(found(root, "shot_0001.png").get(0)));
        JsonNode tasks = call(HttpMethod.GET, "/result-file/task?page=1&pageSize=20", null).at("/data/list");
        assertEquals(1, tasks.size(), tasks.toString());
        // The task's jobId is the group id 8101 taken from the message's id, not the job 8102 from
        // subId.
        assertEquals(group, tasks.get(0).get("jobId").asLong());
        assertEquals(1, tasks.get(0).get("totalNumber").asInt());
    }

    @Test
    void progressStreamSendsConnectedThenOtherMessagesAsDirectional() throws Exception {
        // Without a userId the endpoint answers with code 10 instead of opening a stream.
        assertEquals(10, call(HttpMethod.GET, "/util/sse", null).get("code").asInt());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/util/sse?userId=" + USER_ID)).build(),
                HttpResponse.BodyHandlers.ofLines());
        // send() returns once headers arrive, and the body stream then blocks per line. A daemon
        // thread feeds the lines into the queue so the test can poll with a timeout and the JVM is
        // not held open.
        Thread reader = new Thread(() -> response.body().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        assertEquals("event:CONNECTED", next(lines, "event:"));

        stub(HttpMethod.POST, QUEUE, Map.of("type", "TASK_STATE", "id", 8201, "state", "rendering"));
        messageQueueReader.run();

        assertEquals("event:directional", next(lines, "event:"));
        // substring(5) strips the "data:" prefix, leaving the JSON of the forwarded message.
        JsonNode data = new ObjectMapper().readTree(next(lines, "data:").substring(5));
        assertEquals("TASK_STATE", data.get("type").asText());
        assertEquals("rendering", data.get("state").asText());
    }

    @Test
    void keepAliveReachesTheConsole() throws Exception {
        // The service's token is saved and put back in finally, since the static field is shared
        // with the other tests in this JVM.
        String token = StaticObjects.authToken;
        // A real token for a second user, fetched from the stub before the field is overwritten.
        String other = userToken("43");
        try {
            // a token the console refuses is only logged: the scheduled task must not die of it
            StaticObjects.authToken = "A.bm9ib2R5.unsigned";
            keepAliveProcessor.run();
            StaticObjects.authToken = other;
            // Still null after the refused run, so that run recorded nothing. A record appears
            // only after the run with a valid token.
            assertTrue(stub(HttpMethod.GET, "/xneo-console/alive/last", null).at("/data/data").isNull());
            keepAliveProcessor.run();
            assertFalse(stub(HttpMethod.GET, "/xneo-console/alive/last", null).at("/data/data").isNull());
        } finally {
            StaticObjects.authToken = token;
        }
    }

    /**
     * Returns the first line starting with the prefix and skips the others, such as blank
     * separator lines. After 10 seconds with no line it returns null, so the caller's assertEquals
     * fails rather than hangs.
     */
    private static String next(BlockingQueue<String> lines, String prefix) throws InterruptedException {
        for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
