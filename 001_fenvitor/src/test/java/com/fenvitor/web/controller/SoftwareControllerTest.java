/*
 * Checks software records through the HTTP API: it creates two of different types, edits one,
 * lists by type, deletes by an id in the body and refuses a blank name. Each list reflects the
 * steps before it.
 */
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SoftwareControllerTest extends ServiceTestSupport {

    @Test
    void softwarePathsAreKeptThroughHttpAndListedByType() {
        String maya = call(HttpMethod.POST, "/software",
                Map.of("softwareName", "maya2024", "softwarePath", "/opt/maya2024/bin/mayabatch", "softwareType", 1))
                .at("/data/id").asText();
        // A second entry of type 11 shows that listing and deletion touch only the type asked for.
        call(HttpMethod.POST, "/software", Map.of("softwareName", "blender4", "softwarePath", "/opt/blender", "softwareType", 11));

        // The edit keeps the same id, so the type 1 list still has one entry, now named maya2025.
        JsonNode edited = call(HttpMethod.PUT, "/software/edit", Map.of("id", maya, "softwareName", "maya2025",
                "softwarePath", "/opt/maya2025/bin/mayabatch", "softwareType", 1)).get("data");
        assertEquals("/opt/maya2025/bin/mayabatch", edited.get("softwarePath").asText());

        // The list binds the type from the query string, as the settings page asks for it.
        JsonNode list = call(HttpMethod.GET, "/software?softwareType=1", null).at("/data/softwareList");
        assertEquals(1, list.size());
        assertEquals(maya, list.get(0).get("id").asText());
        assertEquals("maya2025", list.get(0).get("softwareName").asText());

        // Deletion reads the id from the body of a DELETE.
        assertEquals(1, call(HttpMethod.DELETE, "/software", Map.of("id", maya)).get("code").asInt());
        assertEquals(0, call(HttpMethod.GET, "/software?softwareType=1", null).at("/data/softwareList").size());
        assertEquals(1, call(HttpMethod.GET, "/software?softwareType=11", null).at("/data/softwareList").size());

        // A blank name gives code 10 and stores nothing, as the empty type 1 list shows.
        JsonNode refused = call(HttpMethod.POST, "/software", Map.of("softwareName", "", "softwarePath", "/opt/x", "softwareType", 1));
        assertEquals(10, refused.get("code").asInt());
        assertEquals(0, call(HttpMethod.GET, "/software?softwareType=1", null).at("/data/softwareList").size());
    }
}
