/*
 * Exercises the scheduled upload, partner-report and script-update processors through the running
 * service and the stub server. The tests share stub storage, the service database and the static
 * GlobalConfig.isPartner, so @Order fixes their sequence. Upload tasks are created through the API
 * and polled until they leave the list. The stub's resolve records, render-farm groups and storage
 * index.json then show what was sent and in what order. The script test calls ScriptUpdater.run()
 * directly against a release folder written on disk.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.updater.ScriptUpdater;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.mapper.ResolveTaskMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.*;

/** The processors StartupConfig schedules, seen through the stand-ins they report to. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulersTest extends ServiceTestSupport {

    @Resource
    private ScriptUpdater scriptUpdater;
    @Resource
    private ResolveTaskMapper resolveTaskMapper;

    @Test
    @Order(1)
    void queuedTasksUploadInTurnReportToTheClientAndAreArchived() throws Exception {
        // Mistake: a list naming only a folder yields a task of no files; dispatch marks it failed.
        String empty = createTask("sched-empty", List.of(Files.createDirectories(work.resolve("sched-dir"))));
        // With 12 files against 1, queue order becomes measurable: every storage id of task a must
        // be smaller than the single id of task b.
        List<Path> first = files("sched-a", 12);
        List<Path> second = files("sched-b", 1);
        String a = createTask("sched-a", first);
        String b = createTask("sched-b", second);

        // An archived task drops out of the /upload-task list, so both being missing means both
        // are done.
        assertTrue(await(60, () -> task(a).isMissingNode() && task(b).isMissingNode()), "both tasks archived");
        JsonNode noFile = task(empty);
        // The empty task stays listed with state 6 and is not archived.
        assertEquals(6, noFile.get("state").asInt());
        assertEquals("no file", noFile.get("errorText").asText());
        // The first task's files were all stored before the second's one file.
        Map<String, Long> ids = storedIds();
        // Ids grow in storage order, so the largest id among a's 12 files being below b's id shows
        // a was stored entirely first.
        long lastOfFirst = first.stream().mapToLong(p -> ids.get(p.getFileName().toString())).max().orElseThrow();
        assertTrue(lastOfFirst < ids.get(second.get(0).getFileName().toString()));
        assertSameBytes(second.get(0), found(work.resolve("storage/files"), second.get(0).getFileName().toString()).get(0));
        for (String id : List.of(a, b)) {
            JsonNode progress = stub(HttpMethod.GET, "/resolve?id=" + id, null);
            // Each finished task's report on the stub ends at state 305, with completeNumber equal
            // to totalNumber. Task a's total is 12, one per file.
            assertEquals(305, progress.get("state").asInt());
            assertEquals(progress.get("totalNumber").asInt(), progress.get("completeNumber").asInt());
        }
        assertEquals(12, stub(HttpMethod.GET, "/resolve?id=" + a, null).get("totalNumber").asInt());
    }

    @Test
    @Order(2)
    void partnerTaskReportsToTheRenderFarmAndStartsRendering() throws Exception {
        // A static flag, restored in finally so the later test and the shared JVM see the default
        // again.
        GlobalConfig.isPartner = true;
        try {
            // Only group 5501 exists on the stub farm; 5599 is never created.
            stub(HttpMethod.PUT, "/renderhippo/groups", Map.of("id", 5501));
            String good = "sched-partner", unknown = "sched-partner-x";
            // Resolve rows are inserted before the upload tasks are created, linking each task id
            // to its group.
            resolveTask(good, 5501L);
            // Mistake: a group the render farm does not know; the task is not finished then.
            resolveTask(unknown, 5599L);
            List<Path> files = files(good, 3);
            createTask(good, files);
            createTask(unknown, files(unknown, 1));

            assertTrue(await(60, () -> task(good).isMissingNode()), "partner task archived");
            // The stub's group record, under data.data, holds what the service reported: a render
            // block with the group id and a transmission block with sizes, count and end time.
            JsonNode group = stub(HttpMethod.GET, "/renderhippo/groups/5501", null).at("/data/data");
            assertEquals(5501, group.at("/render/id").asInt());
            JsonNode transmission = group.get("transmission");
            // The expected total is the sum of the three seeded files, each between 2000 and 21999
            // bytes.
            long total = 0;
            for (Path f : files) {
                total += Files.size(f);
            }
            assertEquals(total, transmission.get("uploadSize").asLong());
            assertEquals(total, transmission.get("fileSize").asLong());
            assertEquals(3, transmission.get("fileCount").asInt());
            assertFalse(transmission.get("endTime").asText().isEmpty());
            // Once the report succeeds, the known group's resolve row is gone.
            assertNull(resolveTaskMapper.selectById(good));

            // The task for the unknown group still uploads its one file.
            assertTrue(await(30, () -> task(unknown).path("completeNumber").asInt() == 1));
            // The fixed pause lets the processors run again before checking that the task has
            // stayed at state 3 and its resolve row remains.
            Thread.sleep(6000);
            assertEquals(3, task(unknown).get("state").asInt());
            assertNotNull(resolveTaskMapper.selectById(unknown));
        } finally {
            GlobalConfig.isPartner = false;
        }
    }

    @Test
    @Order(3)
    void partnerScriptsDifferingFromTheReleaseAreReplaced() throws Exception {
        // Release folder the stub serves, laid out as software id, version, then path.
        Path release = work.resolve("release");
        write(release.resolve("11/1.0.2/scripts/sched/changed.py"), "print('new')".getBytes());
        write(release.resolve("11/1.0.2/scripts/sched/same.py"), "same".getBytes());
        // Mistakes: a file outside scripts/, and a software id that has no scripts.
        write(release.resolve("11/1.0.2/sched-notes.txt"), "notes".getBytes());
        write(release.resolve("99/1.0.0/scripts/sched/other.py"), "other".getBytes());
        Path changed = PathUtils.scriptPath("scripts/sched/changed.py");
        Path same = PathUtils.scriptPath("scripts/sched/same.py");
        Files.deleteIfExists(PathUtils.scriptPath("scripts/sched/other.py"));
        write(changed, "print('old')".getBytes());
        write(same, "same".getBytes());
        // A fixed old modified time on same.py: if the file were rewritten, its time would change.
        FileTime old = FileTime.fromMillis(1_600_000_000_000L);
        Files.setLastModifiedTime(same, old);
        // Mistake: an earlier download of changed.py left a broken copy in the download cache.
        write(PathUtils.root().resolve("soft/prod/11/1.0.2/scripts/sched/changed.py"), "print('ne".getBytes());

        // A single run. changed.py must end up with the release text and not the truncated cached
        // copy, so a cached file differing from the release is not installed.
        scriptUpdater.run();

        assertEquals("print('new')", Files.readString(changed));
        // Identical content is left alone, so the old time survives.
        assertEquals(old, Files.getLastModifiedTime(same));
        // Files outside scripts/ and scripts of software 99 are not installed.
        assertFalse(Files.exists(PathUtils.scriptPath("sched-notes.txt")));
        assertFalse(Files.exists(PathUtils.scriptPath("scripts/sched/other.py")));
    }

    /**
     * Fails on any reply code other than 1 and returns the id so calls can be chained.
     */
    private String createTask(String id, List<Path> files) throws Exception {
        JsonNode reply = createUploadTask(id, files);
        assertEquals(1, reply.get("code").asInt(), reply.toString());
        return id;
    }

    /** The upload task as listed, a MissingNode once it is archived. */
    private JsonNode task(String id) {
        return find(call(HttpMethod.GET, "/upload-task", null).get("data"), "id", id);
    }

    /**
     * Writes a resolve-task row straight into the service's database with fixed stage 2 and state
     * 1.
     */
    private void resolveTask(String id, Long groupId) {
        ResolveTaskBean bean = new ResolveTaskBean();
        bean.setId(id);
        bean.setGroupId(groupId);
        bean.setStage(2);
        bean.setState(1);
        bean.setCreateTime(System.currentTimeMillis());
        resolveTaskMapper.insert(bean);
    }

    /**
     * Seeding by the name's hash gives the same sizes and bytes on every run for a name. Sizes
     * fall in 2000 to 21999 bytes. Names carry the task name, so files stay distinct across tasks.
     */
    private static List<Path> files(String name, int count) throws Exception {
        Path dir = Files.createDirectories(work.resolve("src").resolve(name));
        Random random = new Random(name.hashCode());
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[2000 + random.nextInt(20000)];
            random.nextBytes(bytes);
            files.add(Files.write(dir.resolve(name + "-" + i + ".bin"), bytes));
        }
        return files;
    }

    /** Stand-in storage entry ids by file name: ids are given in the order files are stored. */
    private static Map<String, Long> storedIds() throws Exception {
        // Reads the index the stub storage keeps, keyed here by the last path segment of each
        // entry's key. This relies on file names being unique across tasks.
        JsonNode entries = new ObjectMapper().readTree(work.resolve("storage/index.json").toFile()).get("entries");
        Map<String, Long> ids = new HashMap<>();
        entries.forEach(e -> ids.put(Path.of(e.get("key").asText()).getFileName().toString(), e.get("id").asLong()));
        return ids;
    }
}
