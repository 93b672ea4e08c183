/*
 * Saves settings over HTTP and reads them back, and checks that empty or missing input leaves them
 * as stored. It then asks for a job's download folder under rule 0, built from the stubbed task
 * group info, and under rule 1, which is the plain download root.
 */
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

class SystemControllerTest extends ServiceTestSupport {

    @Test
    void settingsAreKeptAndTheDownloadDirFollowsTheChosenRule() throws Exception {
        Path root = Files.createDirectories(work.resolve("renders"));
        // The values mix numbers and strings, so the read-back compares both as text through
        // String.valueOf.
        Map<String, Object> settings = new HashMap<>(Map.of("aspera", 0, "md5", 1, "downloadRoot", root.toString(),
                "uploadThreadPoolSize", "3", "downloadThreadPoolSize", "2", "duplicateFileNamePolicy", "2",
                "modifiedTimePolicy", "2", "chooseDownloadPath", 0));
        assertEquals(1, call(POST, "/system", settings).get("code").asInt());
        JsonNode saved = call(GET, "/system", null).get("data");
        settings.forEach((name, value) -> assertEquals(String.valueOf(value), saved.get(name).asText(), name));

        // A required field left empty is refused and the stored settings stay.
        settings.put("downloadRoot", "");
        assertEquals(10, call(POST, "/system", settings).get("code").asInt());
        assertEquals(root.toString(), call(GET, "/system", null).get("data").get("downloadRoot").asText());
        // A request with no body is refused with the same code 10.
        assertEquals(10, call(POST, "/system", null).get("code").asInt());

        // Rule 0: the picture path of the job's task group for its software, then the active rule keys.
        stub(PUT, "/renderhippo/groups", Map.of("id", 7001, "taskId", "T-7", "softwareType", 3, "name", "D:\\p\\shot.max"));
        String rule = "{\"jobName\":1,\"taskName\":0,\"orderNumber\":1}";
        stub(POST, "/xneo-console/groupInfos/xneo/v2?groupId=T-7", List.of(Map.of("softId", "2", "picturePath", "E:\\maya"),
                Map.of("softId", "3", "picturePath", "D:\\out", "pathRule", rule)));
        JsonNode dir = call(GET, "/system/dir?jobId=7001", null).get("data");
        assertEquals("D:\\out\\{1}\\{4}", dir.get("downloadRoot").asText());
        assertEquals(rule, dir.get("downloadRule").get("pathRule").asText());
        // root stays the configured download root, whatever rule picks the folder.
        assertEquals(root.toString(), dir.get("root").asText());

        // Rule 1: the download root itself.
        settings.put("downloadRoot", root.toString());
        // Switching to rule 1 sends the full settings again with the root restored, since an empty
        // root would be refused.
        settings.put("chooseDownloadPath", 1);
        assertEquals(1, call(POST, "/system", settings).get("code").asInt());
        assertEquals(root.toString(), call(GET, "/system/dir?jobId=7001", null).get("data").get("downloadRoot").asText());
    }
}
