/*
 * Runs net-disk upload and download tasks end to end between folders under the temp work directory
 * and stub storage. Tasks are created by POST /netdisk/task and watched through the upload,
 * downloads and transferok lists. The tests observe these states: 305 for a finished upload, 314
 * for a finished download, 310 while downloading, 312 when paused, 303 when failed and 304 when
 * deleted. Pause, resume and delete calls act on whole tasks by id, or on single files by id plus
 * a type.
 */
package com.fenvitor.web.controller;

import com.fenvitor.ServiceTestSupport;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetDiskTransferTest extends ServiceTestSupport {
    static {
        // Runs after the superclass block has set COMMON and before the context starts, so the
        // service starts in NET_DISK mode.
        GlobalConfig.mode = "NET_DISK";
    }

    @Test
    void uploadTaskOfAFolderStoresItsFiles() throws Exception {
        // Two plain files plus one under a folder named by the formatted whole path make 3 files,
        // matching fok 3 later.
        write(work.resolve("up/shots/a.txt"), "alpha".getBytes());
        Path b = write(work.resolve("up/shots/sub/b.bin"), new byte[]{1, 2, 3, 0, 5});
        // a folder named as the uploaded folder's whole path keeps that name in the cloud
        String rootName = UploadFileUtils.pathFormat(work.resolve("up/shots").toString());
        write(work.resolve("up/shots").resolve(rootName).resolve("c.txt"), "charlie".getBytes());
        // An empty files list is rejected with code 10.
        assertEquals(10, upload(List.of(), "proj", work.resolve("up")).get("code").asInt());
        // "shots/" names a folder under localPath, stored under the cloud path proj/shots.
        assertEquals(1, upload(List.of("shots/"), "proj", work.resolve("up")).get("code").asInt());

        Path stored = storage("proj/shots");
        assertTrue(await(30, () -> state("transferok", "proj/shots") == 305), "upload task not done");
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(stored.resolve("a.txt")));
        assertSameBytes(b, stored.resolve("sub/b.bin"));
        assertArrayEquals("charlie".getBytes(), Files.readAllBytes(stored.resolve(rootName).resolve("c.txt")));
        assertEquals(3, task("transferok", "proj/shots").get("fok").asInt());
        // -1 from state() means the task has left the upload list.
        assertEquals(-1, state("upload", "proj/shots"));
        // the finished task's file table is gone with its files: an empty list, as for downloads
        String id = task("transferok", "proj/shots").get("id").asText();
        JsonNode files = call(HttpMethod.GET, "/netdisk/transferok/" + id + "/files", null);
        assertEquals(1, files.get("code").asInt(), files.toString());
        assertEquals(0, files.at("/data/data").size());
    }

    @Test
    void downloadTaskOfAFolderWritesItsFiles() throws Exception {
        // Two files, x.txt and y/z.bin, so fok 2.
        write(storage("cloud/dl/x.txt"), "xray".getBytes());
        Path z = write(storage("cloud/dl/y/z.bin"), new byte[]{9, 8, 0, 7});
        Path local = work.resolve("down");
        download("dl", local);

        assertTrue(await(30, () -> state("transferok", "cloud/dl") == 314), "download task not done");
        assertArrayEquals("xray".getBytes(), Files.readAllBytes(local.resolve("dl/x.txt")));
        assertSameBytes(z, local.resolve("dl/y/z.bin"));
        assertEquals(2, task("transferok", "cloud/dl").get("fok").asInt());
        // An unknown task id gives an empty list rather than an error code.
        assertEquals(0, call(HttpMethod.GET, "/netdisk/download/no-such-task/files", null).at("/data/data").size());
    }

    @Test
    void pausedDownloadTaskAndFileResumeOrAreDeleted() throws Exception {
        // big.bin (sparse) claims more bytes than the disk holds, so its download waits for space.
        Path remote = Files.createDirectories(storage("cloud/hold"));
        try (RandomAccessFile big = new RandomAccessFile(remote.resolve("big.bin").toFile(), "rw")) {
            // setLength makes a sparse file declaring 1 TiB more than the usable space, without
            // using that space, so its download can never find room.
            big.setLength(Files.getFileStore(work).getUsableSpace() + (1L << 40));
        }
        Files.write(remote.resolve("s.txt"), "small".getBytes());
        Path local = work.resolve("down2");
        download("hold", local);
        // s.txt arrives while the task stays at 310, held by big.bin.
        assertTrue(await(30, () -> Files.exists(local.resolve("hold/s.txt")) && state("downloads", "cloud/hold") == 310));
        String id = task("downloads", "cloud/hold").get("id").asText();

        // The pause endpoint under /upload also pauses this download task by its id.
        call(HttpMethod.PUT, "/netdisk/upload/pause", Map.of("ids", List.of(id)));
        assertEquals(312, state("downloads", "cloud/hold"));
        JsonNode big = call(HttpMethod.GET, "/netdisk/download/" + id + "/files", null).at("/data/data/0");
        assertTrue(big.get("filePath").asText().endsWith("big.bin"));
        // Type 2 selects download files. The call without a type at the next line is refused with
        // code 10.
        Map<String, Object> file = Map.of("type", 2, "ids", List.of(big.get("id").asText()));
        assertEquals(10, call(HttpMethod.PUT, "/netdisk/upload/pause/file", Map.of("ids", file.get("ids"))).get("code").asInt());
        call(HttpMethod.PUT, "/netdisk/upload/pause/file", file);
        assertEquals(312, fileState("download", id, big.get("id").asText()));
        call(HttpMethod.PUT, "/netdisk/upload/resume/file", file);
        assertEquals(310, fileState("download", id, big.get("id").asText()));
        // Deleting big.bin leaves only the finished s.txt, so resuming lets the task complete at
        // 314.
        call(HttpMethod.DELETE, "/netdisk/upload/file", file);
        call(HttpMethod.PUT, "/netdisk/upload/resume", Map.of("ids", List.of(id)));
        assertTrue(await(30, () -> state("transferok", "cloud/hold") == 314), "download task not done");
        assertArrayEquals("small".getBytes(), Files.readAllBytes(local.resolve("hold/s.txt")));
    }

    @Test
    void failedUploadFileAndTaskResumeAndATaskIsDeleted() throws Exception {
        Path local = Files.createDirectories(work.resolve("up2/fail"));
        Files.write(local.resolve("ok.txt"), "fine".getBytes());
        Files.write(local.resolve("no.txt"), "blocked".getBytes());
        // A directory at no.txt's target path makes its upload fail, so the task reaches 303 while
        // ok.txt is stored.
        Path blocker = Files.createDirectories(storage("proj2/fail/no.txt"));
        upload(List.of("fail/"), "proj2", work.resolve("up2"));
        assertTrue(await(30, () -> state("upload", "proj2/fail") == 303), "upload task did not fail");
        String id = task("upload", "proj2/fail").get("id").asText();
        JsonNode files = call(HttpMethod.GET, "/netdisk/upload/" + id + "/files", null).at("/data/data");
        // File order is not fixed, so the failed file is picked by its state 303.
        JsonNode failed = files.get(0).get("state").asInt() == 303 ? files.get(0) : files.get(1);
        assertTrue(failed.get("filePath").asText().endsWith("no.txt"), files.toString());

        Files.delete(blocker);
        // Type 1 with a taskId selects upload files.
        Map<String, Object> file = Map.of("taskId", id, "type", 1, "ids", List.of(failed.get("id").asText()));
        // a failed file is not paused, but its pause mark stays for the next processor of the file
        call(HttpMethod.PUT, "/netdisk/upload/pause/file", file);
        assertEquals(303, fileState("upload", id, failed.get("id").asText()));
        // With the blocker gone, resuming the file uploads it on its own.
        call(HttpMethod.PUT, "/netdisk/upload/resume/file", file);
        Path stored = storage("proj2/fail/no.txt");
        assertTrue(await(30, () -> Files.isRegularFile(stored)), "resumed file not uploaded");
        assertArrayEquals("blocked".getBytes(), Files.readAllBytes(stored));
        call(HttpMethod.PUT, "/netdisk/upload/resume", Map.of("ids", List.of(id)));
        assertTrue(await(30, () -> state("transferok", "proj2/fail") == 305), "upload task not done");

        // gone/ does not exist locally, so the task fails.
        upload(List.of("gone/"), "proj2", work.resolve("up2"));
        assertTrue(await(30, () -> state("upload", "proj2/gone") == 303), "task of a missing folder did not fail");
        // An empty ids list is rejected with code 10.
        assertEquals(10, call(HttpMethod.DELETE, "/netdisk/upload", Map.of("ids", List.of())).get("code").asInt());
        call(HttpMethod.DELETE, "/netdisk/upload", Map.of("ids", List.of(task("upload", "proj2/gone").get("id").asText())));
        // A deleted task moves to transferok with 304 and leaves the upload list.
        assertEquals(304, state("transferok", "proj2/gone"));
        assertEquals(-1, state("upload", "proj2/gone"));
    }

    /**
     * resId 0 is the cloud root, and each files entry is a name relative to localPath.
     */
    private JsonNode upload(List<String> files, String cloudPath, Path localPath) {
        return call(HttpMethod.POST, "/netdisk/task", Map.of("resId", 0, "files", files, "farmId", 1,
                "cloudPath", cloudPath, "localPath", localPath.toString(), "user", USER_ID));
    }

    private void download(String name, Path localPath) {
        // Looks up the ids of the cloud folder and of the named folder inside it. The files entry
        // takes the form "id:name/".
        String cloud = child("0", "cloud");
        JsonNode created = call(HttpMethod.POST, "/netdisk/task", Map.of("resId", Long.parseLong(cloud), "files",
                List.of(child(cloud, name) + ":" + name + "/"), "farmId", 1, "cloudPath", "cloud",
                "localPath", localPath.toString(), "user", USER_ID));
        assertEquals(1, created.get("code").asInt(), created.toString());
    }

    private String child(String id, String name) {
        JsonNode entry = find(call(HttpMethod.GET, "/netdisk?farmId=1&id=" + id, null).at("/data/list"), "label", name);
        assertFalse(entry.isMissingNode(), "no " + name + " in folder " + id);
        return entry.get("id").asText();
    }

    /** The task of the list (upload, downloads, transferok: there named cloudpath) with this cloud path, or a MissingNode. */
    private JsonNode task(String list, String cloudPath) {
        return find(call(HttpMethod.GET, "/netdisk/" + list + "?page=1&pageSize=50", null).at("/data/data/lists"),
                list.equals("transferok") ? "cloudpath" : "cloudPath", cloudPath);
    }

    private int state(String list, String cloudPath) {
        // -1 when the task is absent from the list.
        return task(list, cloudPath).path("state").asInt(-1);
    }

    /**
     * kind is "upload" or "download"; returns -1 when the file is not listed.
     */
    private int fileState(String kind, String id, String fileId) {
        return find(call(HttpMethod.GET, "/netdisk/" + kind + "/" + id + "/files", null).at("/data/data"), "id", fileId)
                .path("state").asInt(-1);
    }
}
