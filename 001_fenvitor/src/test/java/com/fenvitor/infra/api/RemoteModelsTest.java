/*
 * Checks how the service's remote reply models parse and judge themselves, without starting the
 * service. Each test either builds a model directly or reads JSON text with the service's
 * configured mapper, then asserts on helper results: success codes, job permission, scene names,
 * environment maps and message bodies.
 */
package com.fenvitor.infra.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.hippo.MissionDownloadable;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.mqu.supports.Message;
import com.fenvitor.infra.api.transporter.supports.TransporterResult;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.JacksonConfig;
import com.fenvitor.infra.model.Result;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteModelsTest {

    /**
     * Built from JacksonConfig, so parsing follows the service's own settings; under them the
     * unknown "extra" property read at the next test does not fail the parse.
     */
    private final ObjectMapper mapper = new JacksonConfig().objectMapper();

    @Test
    void envelopesSucceedOnlyOnTheirSuccessCode() throws Exception {
        // The two layers succeed on different codes: the outer envelope on 1 and the inner reply
        // on 0, and both must hold before the data "rule" is used.
        ResultCoat<String> coat = mapper.readValue(
                "{\"code\":1,\"message\":\"ok\",\"extra\":true,\"data\":{\"code\":0,\"msg\":\"\",\"data\":\"rule\"}}",
                new TypeReference<ResultCoat<String>>() { });
        assertTrue(coat.isSuccess());
        assertTrue(coat.getData().isSuccess());
        assertEquals("rule", coat.getData().getData());

        // Outer 9 and inner 500 both fail, and a fresh ResultCoat with no code set fails too, so
        // an absent code never counts as success.
        ResultCoat<String> failed = mapper.readValue("{\"code\":9,\"data\":{\"code\":500,\"msg\":\"x\"}}",
                new TypeReference<ResultCoat<String>>() { });
        assertFalse(failed.isSuccess());
        assertFalse(failed.getData().isSuccess());
        assertFalse(new ResultCoat<String>().isSuccess());

        assertTrue(Result.builder().code(1).build().isSuccess());
        assertFalse(Result.builder().code(9).build().isSuccess());
        // TransporterResult follows the outer rule of Result: 1 succeeds and 11 does not.
        TransporterResult<Object> transporterResult = new TransporterResult<>();
        transporterResult.setCode(11);
        assertFalse(transporterResult.isSuccessful());
        transporterResult.setCode(1);
        assertTrue(transporterResult.isSuccessful());
    }

    @Test
    void downloadableNeedsCodeZeroAndPermissionForTheJob() {
        // With no ids map set, any job id passes. Once the map is set, only ids mapped to true
        // pass, so 6 (false) and 7 (absent) fail. A nonzero code such as 3 denies even the
        // permitted 5.
        MissionDownloadable downloadable = new MissionDownloadable();
        assertTrue(downloadable.downloadable(5L));
        downloadable.setIdsMap(Map.of(5L, true, 6L, false));
        assertTrue(downloadable.downloadable(5L));
        assertFalse(downloadable.downloadable(6L));
        assertFalse(downloadable.downloadable(7L));
        downloadable.setCode(3);
        assertFalse(downloadable.downloadable(5L));
    }

    @Test
    void sceneNameIsTheFileNameWithoutDirectoryAndExtension() {
        MissionDetail detail = new MissionDetail();
        assertNull(detail.sceneName());
        // Backslashes and slashes are mixed, and name() keeps what follows the last separator of
        // either kind. sceneName then drops only the last extension: "shot.v2.max" becomes
        // "shot.v2".
        detail.setName("D:\\work/shots\\shot.v2.max");
        assertEquals("shot.v2.max", detail.name());
        assertEquals("shot.v2", detail.sceneName());
    }

    @Test
    void taskGroupEnvironmentLinesKeepValuesWithEqualsSigns() {
        TaskGroupResponse group = new TaskGroupResponse();
        // Each line splits at its first '=' only, so "JAVA_OPTS=-Dlevel=2" keeps "-Dlevel=2" whole
        // as its value.
        group.setEnvironment("JAVA_OPTS=-Dlevel=2\nA=1");
        assertEquals("-Dlevel=2", group.environment().get("JAVA_OPTS"));
        assertEquals("1", group.environment().get("A"));
    }

    @Test
    void messageBodyIsReadFromTextOrObjectAndKeepsOtherProperties() throws Exception {
        // The first body is JSON held in a string, the second a plain object, and the third has
        // none. The first two become JsonMessage and the third stays null. subId 8 is read as a
        // long and isKey 1 as an int.
        List<Message> messages = mapper.readValue("[{\"id\":1,\"message\":\"{\\\"type\\\":\\\"OUTPUT_RESULT\\\",\\\"id\\\":7,\\\"subId\\\":8,\\\"isKey\\\":1}\"},"
                        + "{\"id\":2,\"message\":{\"type\":\"NOTICE\",\"text\":\"hi\"}},{\"id\":3}]",
                new TypeReference<List<Message>>() { });
        Message.JsonMessage first = messages.get(0).getMessage();
        assertEquals("OUTPUT_RESULT", first.getType());
        assertEquals(8L, first.getSubId());
        assertEquals(1, first.getIsKey());
        // Writing the second body back out must still carry its "text" property, so the body keeps
        // properties beyond those asserted for forwarding.
        String forwarded = mapper.writeValueAsString(messages.get(1).getMessage());
        assertTrue(forwarded.contains("\"text\":\"hi\""), forwarded);
        assertNull(messages.get(2).getMessage());
    }
}
