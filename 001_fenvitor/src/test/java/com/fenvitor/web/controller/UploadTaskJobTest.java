package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadTaskService;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

class UploadTaskJobTest extends ServiceTestSupport {

    @Resource
    private IUploadTaskService uploadTaskService;

    @Test
    void filesOfATaskReachTheTransporterThroughRetryPauseAndResume() throws Exception {
        Path scene = work.resolve("scene");
        Path small = write(scene.resolve("tex.png"), 3000);
        Path big = write(scene.resolve("shot.max"), 5 * 1024 * 1024 + 77); // over 4 MiB: a multipart upload
        Path late = scene.resolve("late.vrmap");

        assertEquals(10, call(POST, "/upload-task", Map.of("id", "up-x", "target", "", "farm", 1)).get("code").asInt());

        // A file missing at scan time fails the task; it is listed among the failed files.
        create("up-b", small, big, late);
        assertTrue(await(10, () -> state("up-b") == 6));
        JsonNode failed = call(GET, "/upload-file?taskId=up-b", null).get("data").get("list");
        assertEquals(1, failed.size());
        assertEquals(late.toString(), failed.get(0).get("filePath").asText());
        assertEquals(303, failed.get(0).get("state").asInt());

        // Once the file is there, retry queues the task again; pause holds it, resume lets it go.
        write(late, 1234);
        call(PUT, "/upload-file/retry", Map.of("taskId", "up-b", "ids", List.of(failed.get(0).get("id").asInt())));
        assertEquals(1, state("up-b"));
        assertEquals("[\"up-b\"]", edit("pause", "up-b").get("successIds").toString());
        assertEquals(2, state("up-b"));
        assertEquals("[\"up-b\"]", edit("resume", "up-b").get("successIds").toString());

        // A second task waits while the first runs and is dispatched once the first is archived.
        Path other = write(work.resolve("other/cam.abc"), 2048);
        create("up-c", other);
        assertTrue(await(45, () -> state("up-b") == -1 && state("up-c") == -1), "both tasks end and are archived");
        for (Path file : List.of(small, big, late, other)) {
            assertSameBytes(file, storage(file.toString().substring(1)));
        }
        assertEquals(305, stub(GET, "/resolve?id=up-b", null).get("state").asInt());
        assertEquals(305, stub(GET, "/resolve?id=up-c", null).get("state").asInt());

        // Delete removes a failed task; an unknown id is reported back.
        create("up-d", work.resolve("none.bin"));
        assertTrue(await(10, () -> state("up-d") == 6));
        JsonNode deleted = edit("delete", "up-d", "no-such-task");
        assertEquals("[\"up-d\"]", deleted.get("successIds").toString());
        assertEquals("[\"no-such-task\"]", deleted.get("failureIds").toString());
        assertEquals(-1, state("up-d"));

        // Another user's waiting task is not resumed or synced for this one.
        UploadTaskBean foreign = new UploadTaskBean();
        foreign.setId("up-e");
        foreign.setStage(1);
        foreign.setState(1);
        foreign.setUser("43");
        uploadTaskService.save(foreign);
        assertTrue(uploadTaskService.listForResume(USER_ID).stream().noneMatch(task -> task.getId().equals("up-e")));
    }

    private void create(String id, Path... files) throws IOException {
        assertEquals(1, createUploadTask(id, List.of(files)).get("data").get("state").asInt());
    }

    private JsonNode edit(String action, String... ids) {
        return call(PUT, "/upload-task/" + action, Map.of("ids", List.of(ids))).get("data");
    }

    /** The task's state as listed, -1 when it is not listed. */
    private int state(String id) {
        return find(call(GET, "/upload-task", null).get("data"), "id", id).path("state").asInt(-1);
    }

    private static Path write(Path file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return write(file, bytes);
    }
}
