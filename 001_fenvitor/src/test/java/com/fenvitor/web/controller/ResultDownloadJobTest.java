/*
 * Exercises a result download task against a stubbed render farm. Two frames are placed in farm
 * storage, the download to a local root is started, and frame 2 is made to fail. The task is then
 * paused and resumed until both files land. The test then checks previews, thumbnails, the name
 * lookup, the download flags the transporter records, and the renaming that duplicate-name policy
 * 2 applies. One request map is reused and changed between the calls.
 */
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResultDownloadJobTest extends ServiceTestSupport {

    /**
     * Group and job ids, which also form the storage folder Images/7001/7002 that holds the
     * results.
     */
    private static final long GROUP = 7001, JOB = 7002;

    @Test
    void resultFilesLandUnderTheRootAndAFailedFrameIsFetchedAgainOnResume() throws Exception {
        Path root = downloadRoot();
        Path results = storage("Images/" + GROUP + "/" + JOB);
        // Fixed seeds give the same frame contents on every run, and the two sizes differ, so a
        // mix-up between frames fails the byte checks.
        byte[] frame1 = new byte[70_000], frame2 = new byte[5_000];
        new Random(6).nextBytes(frame1);
        new Random(7).nextBytes(frame2);
        write(results.resolve("beauty.0001.exr"), frame1);
        write(results.resolve("beauty.0002.exr"), frame2);
        stub(HttpMethod.PUT, "/renderhippo/groups", Map.of("id", GROUP, "name", "shot.ma", "taskId", "88",
                "taskName", "tg", "softwareType", 1));
        // A folder with content where frame 2 is to land makes that file fail.
        write(root.resolve("beauty.0002.exr/keep.txt"), "x".getBytes());

        // Copied into a HashMap because the request is changed and reused below, and Map.of is
        // immutable.
        Map<String, Object> request = new HashMap<>(Map.of("id", GROUP, "order", "SS-7001", "name", "shot.ma",
                "taskGroupName", "tg", "root", root.toString()));
        // An empty order number is refused with code 10.
        request.put("order", "");
        assertEquals(10, call(HttpMethod.POST, "/result-file/task", request).get("code").asInt());
        request.put("order", "SS-7001");
        // A job the render farm does not know is refused after a few tries, not waited for.
        request.put("id", 7099L);
        // The 30-second preemptive timeout turns an endless wait into a test failure; the refusal
        // comes back as code 9.
        assertEquals(9, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> call(HttpMethod.POST, "/result-file/task", request)).get("code").asInt());
        request.put("id", GROUP);
        String taskId = call(HttpMethod.POST, "/result-file/task", request).at("/data/id").asText();

        // State 313 is where the task settles with frame 1 saved and frame 2 failed, which
        // fileCount "1/2" then confirms.
        assertTrue(await(30, () -> listed(taskId).path("state").asInt() == 313), () -> "task " + listed(taskId));
        assertEquals("1/2", listed(taskId).get("fileCount").asText());
        assertArrayEquals(frame1, Files.readAllBytes(root.resolve("beauty.0001.exr")));
        // Only the saved frame is previewed, and its thumbnail serves the file's own bytes; an
        // unknown file id gives 404.
        JsonNode preview = call(HttpMethod.GET, "/result-file/task/preview?taskId=" + taskId, null).get("data");
        assertEquals(1, preview.size());
        assertEquals(1, preview.get(0).get("frame").asInt());
        assertEquals(root.resolve("beauty.0001.exr").toString(), preview.get(0).get("path").asText());
        assertArrayEquals(frame1, thumbnail(preview.get(0).get("id").asLong(), taskId).getBody());
        assertEquals(HttpStatus.NOT_FOUND, thumbnail(999_999, taskId).getStatusCode());

        // Pausing leaves a failed task as it is; resuming queues the failed file again.
        Files.delete(root.resolve("beauty.0002.exr/keep.txt"));
        // Removing the blocking folder before the resume lets the second download of frame 2
        // succeed.
        Files.delete(root.resolve("beauty.0002.exr"));
        call(HttpMethod.PUT, "/result-file/task/pause", Map.of("ids", List.of(taskId)));
        assertEquals(313, listed(taskId).get("state").asInt());
        call(HttpMethod.PUT, "/result-file/task/resume", Map.of("ids", List.of(taskId)));
        // After the resume the task reaches 314, and both frames hold their original bytes.
        assertTrue(await(30, () -> listed(taskId).path("state").asInt() == 314), () -> "task " + listed(taskId));
        assertArrayEquals(frame2, Files.readAllBytes(root.resolve("beauty.0002.exr")));
        assertArrayEquals(frame1, Files.readAllBytes(root.resolve("beauty.0001.exr")));
        // Frames 2-5 are asked for, but only frame 2 exists, so one name and the frame list "2"
        // come back.
        JsonNode names = call(HttpMethod.GET, "/result-file/task/preview/names?taskId=" + taskId + "&frames=2-5", null).get("data");
        assertEquals("beauty.0002.exr", names.get("names").get(0).asText());
        assertEquals("2", names.get("frames").asText());
        // The transporter is told both results were downloaded.
        HttpHeaders jwt = new HttpHeaders();
        // The stub is queried directly with the token it issued, paging from id 0 with a count of
        // 10.
        jwt.set("X-JWT-TOKEN", stub(HttpMethod.GET, "/xneo-console/transport/token", null).at("/data/data/token").asText());
        JsonNode remote = rest.exchange(stubAddress + "/result/file/group?groupId=" + GROUP + "&id=0&count=10", HttpMethod.GET,
                new HttpEntity<>(jwt), JsonNode.class).getBody().get("data");
        assertEquals(2, remote.size());
        remote.forEach(file -> assertEquals(1, file.get("isDownload").asInt()));

        // Downloaded again with policy 2, a result is saved under a new name, and its preview shows and serves that file.
        write(root.resolve("beauty.0002.exr"), "local".getBytes());
        // The "local" bytes already at frame 2's path cause the name clash, which policy 2 settles
        // by saving beauty.0002_1.exr. The thumbnail then serves the farm's bytes, not "local".
        request.put("duplicateFileNamePolicy", 2);
        String again = call(HttpMethod.POST, "/result-file/task", request).at("/data/id").asText();
        assertTrue(await(30, () -> listed(again).path("state").asInt() == 314), () -> "task " + listed(again));
        JsonNode renamed = call(HttpMethod.GET, "/result-file/task/preview?taskId=" + again + "&frames=2", null).get("data");
        assertEquals(root.resolve("beauty.0002_1.exr").toString(), renamed.get(0).get("path").asText());
        assertArrayEquals(frame2, thumbnail(renamed.get(0).get("id").asLong(), again).getBody());
    }

    /**
     * Looks a task up by id among the first 20 listed tasks.
     */
    private JsonNode listed(String taskId) {
        return find(call(HttpMethod.GET, "/result-file/task?page=1&pageSize=20", null).at("/data/list"), "id", taskId);
    }

    /**
     * Posts to the application itself. The body is read as bytes, so both a 404 status and an
     * image body can be checked.
     */
    private ResponseEntity<byte[]> thumbnail(long fileId, String taskId) {
        return rest.exchange("http://127.0.0.1:" + port + "/result-file/task/preview/thumbnail", HttpMethod.POST,
                new HttpEntity<>(Map.of("id", fileId, "taskId", taskId)), byte[].class);
    }
}
