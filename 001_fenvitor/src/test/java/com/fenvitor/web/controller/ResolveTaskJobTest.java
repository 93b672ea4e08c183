/*
 * Drives a resolve task end to end over HTTP. It registers a stub program as the software, stubs
 * the farm's group info for task T7 and creates a resolve task for one scene. It then waits for
 * resolving to end, checks the parsed scene info, submits the task and reads the resulting group
 * back from the stub. Each step needs the one before it: the detail checks use the listed id, and
 * the submit needs the resolved task.
 */
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.infra.utils.PathUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResolveTaskJobTest extends ServiceTestSupport {

    @Test
    void sceneIsResolvedByTheSoftwareAndSubmittedToTheFarm() throws Exception {
        // The command-line file is copied from the stubs to wherever PathUtils resolves it,
        // replacing any earlier copy, and its parent folder is created first in case it does not
        // exist yet.
        Path commandFile = PathUtils.resolveCommandLine();
        Files.createDirectories(commandFile.getParent());
        Files.copy(Paths.get("../stubs/bin/commandLine.json"), commandFile, StandardCopyOption.REPLACE_EXISTING);
        // The scene's bytes are compared later against the size and MD5 that the resolve reports.
        Path scene = Files.write(work.resolve("shot01.ma"), "createNode transform -n \"cube\";".getBytes());
        String program = Paths.get("../stubs/bin/render-scene").toAbsolutePath().normalize().toString();
        call(HttpMethod.POST, "/software", Map.of("softwareName", "maya2024", "softwarePath", program, "softwareType", 1));
        // softId "1" matches the registered softwareType 1, and its projectPath is the work folder
        // that the resolve info must report back.
        stub(HttpMethod.POST, "/xneo-console/groupInfos/xneo/v2?groupId=T7",
                List.of(Map.of("softId", "1", "projectPath", work.toString())));

        JsonNode created = call(HttpMethod.POST, "/resolve-task", Map.of("scenes", List.of(scene.toString()), "taskId", "T7",
                "taskName", "shots", "softwareName", "maya2024", "softwareType", "1", "gpu", 0, "resourceId", 3));
        assertEquals(1, created.at("/data/count").asInt());
        // Only one task exists, so the first row of page 1 is the one just created.
        String id = call(HttpMethod.GET, "/resolve-task?page=1&pageSize=10", null).at("/data/list/0/id").asText();

        // Polls until the state moves past 3, then expects exactly 5; on failure the resolve
        // message is shown.
        assertTrue(await(30, () -> detail(id).get("state").asInt() > 3), "resolve did not end");
        JsonNode detail = detail(id);
        assertEquals(5, detail.get("state").asInt(), detail.path("resolveMsg").asText());
        // resolveMsg holds JSON as text, so it is parsed a second time.
        JsonNode info = new ObjectMapper().readTree(detail.get("resolveMsg").asText());
        assertEquals(scene.toString(), info.get("scene").asText());
        assertEquals(Files.size(scene), info.get("size").asLong());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(scene))),
                info.get("md5").asText());
        assertEquals(work.toString(), info.get("projectPath").asText());
        assertTrue(Files.readString(Paths.get(detail.get("resolveFilePath").asText())).contains("Xrender Info:{"));

        // pauseAfterUpload 1 and frames "1-10" must reach the group stored by the stub unchanged,
        // and the stage then reads 2.
        JsonNode submitted = call(HttpMethod.POST, "/resolve-task/submit", Map.of("id", id, "pauseAfterUpload", 1,
                "uploadMode", 1, "keyFramesStrategy", 1, "model", Map.of("frames", "1-10"))).get("data");
        JsonNode group = stub(HttpMethod.GET, "/renderhippo/groups/" + submitted.get("groupId").asLong(), null).at("/data/data");
        assertEquals("submitted", group.get("state").asText());
        assertEquals(1, group.get("pauseAfterUpload").asInt());
        assertEquals("1-10", group.at("/analysis/model/frames").asText());
        assertEquals(scene.toString(), group.get("name").asText());
        assertEquals(submitted.get("orderNumber").asText(), group.get("number").asText());
        assertEquals(2, detail(id).get("stage").asInt());

        // An unknown task id is answered with code 170 in the body.
        JsonNode unknown = call(HttpMethod.POST, "/resolve-task/submit", Map.of("id", "no-such-task", "pauseAfterUpload", 0,
                "uploadMode", 1, "keyFramesStrategy", 1, "model", Map.of("frames", "1")));
        assertEquals(170, unknown.get("code").asInt());
    }

    private JsonNode detail(String id) {
        return call(HttpMethod.GET, "/resolve-task/detail?id=" + id, null).get("data");
    }
}
