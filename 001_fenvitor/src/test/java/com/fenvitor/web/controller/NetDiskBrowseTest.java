// Net-disk file type is FileType's: "1" a file, "2" a folder.
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetDiskBrowseTest extends ServiceTestSupport {

    static {
        GlobalConfig.mode = "NET_DISK";
    }

    /**
     * Writes text straight into stub storage so the listing sees it, and returns the written path.
     */
    private static Path put(String key, String text) throws IOException {
        return write(storage(key), text.getBytes());
    }

    /**
     * Id 0 lists the root; result=true switches to the result-file view used under Images. Returns
     * data.list.
     */
    private JsonNode list(Object id, boolean result) {
        return call(HttpMethod.GET, "/netdisk?farmId=1&id=" + id + "&result=" + result, null).get("data").get("list");
    }

    /**
     * Fails with the whole listing in the message when the label is absent.
     */
    private JsonNode entry(JsonNode list, String label) {
        JsonNode e = find(list, "label", label);
        assertFalse(e.isMissingNode(), label + " not in " + list);
        return e;
    }

    @Test
    void listsFoldersAndResultFiles() throws IOException {
        put("scenes/a.max", "abc");
        put("Images/7/3/f1.png", "png");
        JsonNode root = list(0, false);
        // Images sorts last in the root and has type 3, unlike the ordinary folder scenes with
        // type 2.
        assertEquals("Images", root.get(root.size() - 1).get("label").asText());
        assertEquals(3, root.get(root.size() - 1).get("type").asInt());
        JsonNode scenes = entry(root, "scenes");
        assertEquals(2, scenes.get("type").asInt());
        // An entry's id from one listing is passed back as id to list that folder's contents. The
        // size 3 of a.max is the length of "abc".
        JsonNode a = entry(list(scenes.get("id").asText(), false), "a.max");
        assertEquals(1, a.get("type").asInt());
        assertEquals(3, a.get("size").asLong());

        // In the result view Images/7/3/f1.png appears as group "7", then job "3", then the file,
        // which carries job "3" and fileType "1".
        JsonNode group = entry(list(entry(root, "Images").get("id").asText(), true), "7");
        assertEquals("7", group.get("group").asText());
        JsonNode job = entry(list(group.get("id").asText(), true), "3");
        JsonNode png = entry(list(job.get("id").asText(), true), "f1.png");
        assertEquals("3", png.get("job").asText());
        assertEquals("1", png.get("fileType").asText());
        // an unknown folder lists nothing
        assertEquals(0, list(987654, false).size());
    }

    @Test
    void makesFolder() {
        // Id 0 creates the folder under the root, so it appears at storage/files/made.
        JsonNode reply = call(HttpMethod.POST, "/netdisk", Map.of("id", 0, "name", "made", "farmId", 1));
        assertEquals(1, reply.get("code").asInt());
        assertTrue(Files.isDirectory(storage("made")));
        // no folder name
        assertEquals(10, call(HttpMethod.POST, "/netdisk", Map.of("id", 0, "farmId", 1)).get("code").asInt());
    }

    @Test
    void deletesFiles() throws IOException {
        put("old/x.txt", "x");
        Path keep = put("keep.txt", "k");
        JsonNode root = list(0, false);
        List<Object> modes = new ArrayList<>();
        // The folder is deleted by its listing id with type "2". The unknown id in the same list
        // does not fail the request, and keep.txt is untouched.
        modes.add(Map.of("id", entry(root, "old").get("id").asLong(), "type", "2"));
        modes.add(Map.of("id", 987654, "type", "1")); // unknown id
        JsonNode reply = call(HttpMethod.DELETE, "/netdisk", Map.of("farmId", 1, "fileModeList", modes));
        assertEquals(1, reply.get("code").asInt());
        assertFalse(Files.exists(storage("old")));
        assertTrue(Files.exists(keep));
    }

    @Test
    void statsFile() throws IOException {
        put("stat/b.ma", "12345");
        // Reaches b.ma's id by listing the root, then the stat folder.
        JsonNode b = entry(list(entry(list(0, false), "stat").get("id").asText(), false), "b.ma");
        JsonNode stat = call(HttpMethod.GET, "/netdisk/stat?farmId=1&type=1&id=" + b.get("id").asText(), null).get("data");
        assertEquals("b.ma", stat.get("name").asText());
        assertEquals(5, stat.get("size").asLong());
        // The key is the path relative to the storage files folder.
        assertEquals("stat/b.ma", stat.get("key").asText());
        // an unknown id has no attributes
        assertFalse(call(HttpMethod.GET, "/netdisk/stat?farmId=1&type=1&id=987654", null).path("data").has("name"));
    }

    @Test
    void picksKeyFrames() {
        // Key frames come back ascending and comma-joined: "8,4" gives "4,8", and from "1-9,20,5"
        // only 1, 6 and 20 are picked.
        assertEquals("1,6,20", call(HttpMethod.GET, "/netdisk/frames?frames=1-9,20,5", null).get("data").get("keyFrames").asText());
        assertEquals("4,8", call(HttpMethod.GET, "/netdisk/frames?frames=8,4", null).get("data").get("keyFrames").asText());
        // no frames
        assertEquals(10, call(HttpMethod.GET, "/netdisk/frames", null).get("code").asInt());
    }
}
