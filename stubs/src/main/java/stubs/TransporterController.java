package stubs;

import jakarta.annotation.Resource;
import jakarta.servlet.http.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.*;

import org.springframework.web.bind.annotation.*;

/**
 * Stand-in for a transporter file server: the requests of the 002_transport client (user/login,
 * resource/file..., resource/multipart/...) and of the service's TransporterApi (resource/file/...,
 * result/file/..., resource/plan), over FileStore. JSON replies are HTTP 200 with {code, message, data}:
 * code 1 success, 11 invalid token (as ErrorResponseHandler reads it), 400 bad request, 404 not found,
 * 409 conflict. Downloads are octet-stream, 206 with Content-Range for a Range request.
 */
@RestController
public class TransporterController {
    @Resource
    private FileStore store;
    @Resource
    private Tokens tokens;

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = fail(1, "success");
        m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    static String base(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    static Long number(Object value, Long otherwise) {
        try {
            return value instanceof Number n ? n.longValue() : value == null ? otherwise : Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    @ExceptionHandler(IOException.class)
    public Object failed(IOException e) {
        return fail(409, e.toString());
    }

    /** Turns the X-JWT-TOKEN into a session cookie (afterwards the client sends no token). */
    @PostMapping("/user/login")
    public Object login(@RequestHeader(name = "X-JWT-TOKEN", required = false) String jwt, HttpServletResponse response) {
        String subject = tokens.subject(Tokens.JWT, jwt);
        if (subject == null) {
            return fail(11, "invalid token");
        }
        Cookie cookie = new Cookie(Tokens.SESSION, tokens.login(subject));
        cookie.setPath("/");
        response.addCookie(cookie);
        return ok(Map.of());
    }

    /** Entries of folder id (0 = root; with assetRoot, root means that folder). */
    @GetMapping("/resource/file/sub-files")
    public Object subFiles(@RequestParam long id, @RequestParam(required = false) String assetRoot) throws IOException {
        store.refresh();
        FileStore.Entry folder = id == 0 && assetRoot != null && !assetRoot.isBlank()
                ? store.at(FileStore.key(assetRoot)) : store.get(id);
        if (folder == null || !store.isFolder(folder)) {
            return fail(404, "no folder " + id);
        }
        List<Object> list = new ArrayList<>();
        for (FileStore.Entry e : store.children(folder)) {
            list.add(store.mode(e));
        }
        return ok(list);
    }

    /** Attributes and key of an entry; the id alone finds it (parent and type are not needed). */
    @GetMapping("/resource/file/stat")
    public Object stat(@RequestParam long id) throws IOException {
        store.refresh();
        FileStore.Entry e = store.get(id);
        if (e == null) {
            return fail(404, "no file " + id);
        }
        Map<String, Object> mode = store.mode(e);
        mode.put("key", e.key);
        return ok(mode);
    }

    @PostMapping("/resource/file/mkdir")
    public Object mkdir(@RequestBody Map<String, Object> body) throws IOException {
        FileStore.Entry parent = store.get(number(body.get("parent"), 0L));
        String name = String.valueOf(body.get("name"));
        if (parent == null || !store.isFolder(parent)) {
            return fail(404, "no folder " + body.get("parent"));
        }
        if (name.isBlank() || !name.equals(FileStore.key(name)) || name.contains("/")) {
            return fail(400, "bad folder name " + name);
        }
        String key = parent.key.isEmpty() ? name : parent.key + "/" + name;
        if (store.at(key) != null && !store.isFolder(store.at(key))) {
            return fail(409, "a file is at " + key);
        }
        return ok(store.mode(store.mkdirs(key)));
    }

    /** Deletes the listed entries (folders with their content); unknown ids are reported. */
    @PutMapping("/resource/file/delete")
    public Object delete(@RequestBody Map<String, List<Map<String, Object>>> body) throws IOException {
        List<Object> missing = new ArrayList<>();
        for (Map<String, Object> mode : body.getOrDefault("fileModeList", List.of())) {
            FileStore.Entry e = store.get(number(mode.get("id"), -1L));
            if (e == null || e.id == 0) {
                missing.add(mode.get("id"));
            } else {
                store.delete(e);
            }
        }
        return missing.isEmpty() ? ok(Map.of()) : fail(404, "no file " + missing);
    }

    /**
     * hashSet: the asked hashes that a stored file has (one stored under another key is copied to
     * the asked key, an instant transmission); idSet: the ids of the asked keys that exist.
     */
    @PutMapping("/resource/file/exists")
    public Object exists(@RequestBody Map<String, List<Map<String, Object>>> body) throws IOException {
        store.refresh();
        Set<Long> ids = new HashSet<>();
        Set<Object> hashes = new HashSet<>();
        for (Map<String, Object> meta : body.getOrDefault("metaList", List.of())) {
            String key = FileStore.key((String) meta.get("key"));
            FileStore.Entry at = store.at(key);
            if (at != null) {
                ids.add(at.id);
            }
            List<FileStore.Entry> held = store.withHash((String) meta.get("hash"));
            if (key != null && !key.isEmpty() && !held.isEmpty()) {
                if (!held.contains(at)) {
                    Path copy = Files.createTempFile(store.tmp, "copy", ".part");
                    Files.copy(store.path(held.get(0)), copy, StandardCopyOption.REPLACE_EXISTING);
                    store.store(copy, key, held.get(0).hash, held.get(0).hashType, held.get(0).num,
                            number(meta.get("lastModifiedTime"), null));
                }
                hashes.add(meta.get("hash"));
            }
        }
        return ok(Map.of("idSet", ids, "hashSet", hashes));
    }

    /** A whole file: the body, its path Base64 in X-PATH and its attributes in X- headers. */
    @PutMapping("/resource/file")
    public Object put(HttpServletRequest request) throws IOException {
        String key;
        try {
            key = FileStore.key(new String(Base64.getDecoder().decode(String.valueOf(request.getHeader("X-PATH"))),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            key = null;
        }
        if (key == null || key.isEmpty()) {
            return fail(400, "bad X-PATH " + request.getHeader("X-PATH"));
        }
        Path received = Files.createTempFile(store.tmp, "put", ".part");
        long size = receive(request, received, null);
        if (request.getContentLengthLong() >= 0 && size != request.getContentLengthLong()) {
            Files.delete(received);
            return fail(400, "received " + size + " of " + request.getContentLengthLong() + " bytes");
        }
        store.store(received, key, request.getHeader("X-HASH"), request.getHeader("X-HASH-TYPE"),
                request.getHeader("X-NUM"), number(request.getHeader("X-MODIFY-TIME"), null));
        return ok(Map.of("id", store.newUpload("P", 41, null), "success", true));
    }

    /** Download by key, whole or the Range asked. */
    @GetMapping("/resource/file")
    public Object get(@RequestParam String key, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        store.refresh();
        return send(store.at(FileStore.key(key)), request, response);
    }

    /** The presigned URL of result listings: no token, but a valid signature. */
    @GetMapping("/result/file/presigned/{id}")
    public Object presigned(@PathVariable long id, @RequestParam long expires, @RequestParam String sign,
                            HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (expires < System.currentTimeMillis() || !sign.equals(tokens.issue("U", id + ":" + expires))) {
            return fail(403, "url expired or not signed");
        }
        return send(store.get(id), request, response);
    }

    private Object send(FileStore.Entry e, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (e == null || store.isFolder(e)) {
            return fail(404, "no such file");
        }
        Path path = store.path(e);
        long total = Files.size(path), start = 0, end = total - 1;
        String range = request.getHeader("Range");
        if (range != null) {
            String[] r = range.replace("bytes=", "").trim().split("-", -1);
            Long from = number(r[0], null), to = r.length > 1 ? number(r[1], null) : null;
            start = from != null ? from : to != null ? Math.max(0, total - to) : -1;
            end = from != null && to != null ? Math.min(to, total - 1) : total - 1;
            if (start < 0 || start > end) {
                return fail(416, "Range " + range + " outside of " + total + " bytes");
            }
            response.setStatus(206);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        response.setContentType("application/octet-stream");
        response.setContentLengthLong(end - start + 1);
        try (InputStream in = Files.newInputStream(path); OutputStream out = response.getOutputStream()) {
            in.skipNBytes(start);
            long left = end - start + 1;
            byte[] buffer = new byte[64 * 1024];
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                out.write(buffer, 0, n);
            }
        }
        return null;
    }

    /** Registers the file the ascp stand-in put at tmpPath (under upload_tmp/) as path. */
    @PutMapping("/resource/file/aspera")
    public Object aspera(@RequestBody Map<String, Object> body) throws IOException {
        String key = FileStore.key((String) body.get("path"));
        String tmpPath = FileStore.key((String) body.get("tmpPath"));
        Path tmp = tmpPath == null ? null : store.root.resolve(tmpPath);
        if (key == null || key.isEmpty() || tmp == null || !tmpPath.startsWith("upload_tmp/") || !Files.isRegularFile(tmp)
                || Files.size(tmp) != number(body.get("size"), -1L)) {
            return ok(Map.of("success", false, "errorMessage", "no aspera file " + tmpPath + " of size " + body.get("size")
                    + " for " + body.get("path")));
        }
        store.store(tmp, key, (String) body.get("hash"), (String) body.get("hashType"), null,
                number(body.get("modifyTimeMillis"), null));
        return ok(Map.of("id", store.newUpload("A", 41, null), "success", true));
    }

    /** Receiving end of the ascp stand-in (bin/ascp): writes the body at offset into dest under upload_tmp/. */
    @PutMapping("/aspera/upload")
    public Object asperaUpload(@RequestParam String dest, @RequestParam long offset, HttpServletRequest request)
            throws IOException {
        String key = FileStore.key(dest);
        if (key == null || !key.startsWith("upload_tmp/")) {
            return fail(400, "bad dest " + dest);
        }
        Path target = store.root.resolve(key);
        Files.createDirectories(target.getParent());
        try (RandomAccessFile raf = new RandomAccessFile(target.toFile(), "rw")) {
            raf.seek(offset);
            raf.write(request.getInputStream().readAllBytes());
            return ok(Map.of("size", raf.length()));
        }
    }

    @PostMapping("/resource/multipart/initiate")
    public Object initiate(@RequestBody Map<String, Object> body) {
        String key = FileStore.key((String) body.get("path"));
        if (key == null || key.isEmpty() || number(body.get("size"), -1L) < 0 || number(body.get("total"), 0L) < 1) {
            return fail(400, "bad path, size or total " + body);
        }
        body.put("path", key);
        return ok(Map.of("uploadID", store.newUpload("M", 32, body)));
    }

    @PutMapping("/resource/multipart/part")
    public Object part(@RequestHeader("X-UPLOAD-ID") String uploadId, @RequestHeader("X-PART-NUMBER") int partNumber,
                       @RequestHeader(name = "Content-MD5", required = false) String md5, HttpServletRequest request)
            throws Exception {
        Map<String, Object> upload = store.multipart(uploadId);
        if (upload == null || partNumber < 1 || partNumber > number(upload.get("total"), 0L)) {
            return fail(upload == null ? 404 : 400, "no part " + partNumber + " of upload " + uploadId);
        }
        Path dir = Files.createDirectories(store.tmp.resolve(uploadId));
        Path received = Files.createTempFile(dir, "part", ".part");
        MessageDigest digest = MessageDigest.getInstance("MD5");
        long size = receive(request, received, digest);
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest.digest()))) {
            Files.delete(received);
            return fail(400, "Content-MD5 of part " + partNumber + " does not match");
        }
        Files.move(received, dir.resolve(String.valueOf(partNumber)), StandardCopyOption.REPLACE_EXISTING);
        return ok(Map.of("partNumber", partNumber, "partSize", size));
    }

    /** Joins parts 1..total into the file; state 11 (stored). */
    @PutMapping("/resource/multipart/complete")
    public Object complete(@RequestBody Map<String, Object> body) throws IOException {
        String uploadId = String.valueOf(body.get("uploadID"));
        Map<String, Object> upload = store.multipart(uploadId);
        long total = upload == null ? -1 : number(upload.get("total"), 0L);
        if (upload == null || total != number(body.get("total"), -1L)) {
            return fail(404, "no upload " + uploadId + " of " + body.get("total") + " parts");
        }
        Path dir = store.tmp.resolve(uploadId);
        for (int part = 1; part <= total; part++) {
            if (!Files.exists(dir.resolve(String.valueOf(part)))) {
                return fail(409, "part " + part + " of upload " + uploadId + " missing");
            }
        }
        Path joined = Files.createTempFile(store.tmp, "join", ".part");
        try (OutputStream out = Files.newOutputStream(joined)) {
            for (int part = 1; part <= total; part++) {
                Files.copy(dir.resolve(String.valueOf(part)), out);
            }
        }
        if (Files.size(joined) != number(upload.get("size"), -1L)) {
            Files.delete(joined);
            return fail(409, "parts of upload " + uploadId + " are not " + upload.get("size") + " bytes");
        }
        store.store(joined, (String) upload.get("path"), (String) upload.get("hash"), (String) upload.get("hashType"),
                (String) upload.get("num"), number(upload.get("modifyTimeMillis"), null));
        store.uploadState(uploadId, 41);
        FileStore.deleteTree(dir);
        return ok(Map.of("id", uploadId, "state", 11));
    }

    @PutMapping("/resource/multipart/abort")
    public Object abort(@RequestBody Map<String, Object> body) throws IOException {
        String uploadId = String.valueOf(body.get("uploadID"));
        if (store.multipart(uploadId) == null) {
            return fail(404, "no upload " + uploadId);
        }
        store.uploadState(uploadId, 37);
        FileStore.deleteTree(store.tmp.resolve(uploadId));
        return ok(Map.of());
    }

    /** State of each known upload id: 41 stored, 32 under way, 37 aborted. */
    @PutMapping("/resource/multipart/stat")
    public Object statMultipart(@RequestBody Map<String, List<String>> body) {
        return ok(Map.of("map", store.uploadStates(body.getOrDefault("ids", List.of()))));
    }

    /** The upload plan of an order; the service does not read the reply. */
    @PostMapping("/resource/plan")
    public Object plan(@RequestBody Map<String, Object> body) {
        return ok(body);
    }

    /** Result files of job (group) G, by id after the cursor id, at most count. */
    @GetMapping("/result/file/group")
    public Object groupResults(@RequestParam long groupId, @RequestParam long id, @RequestParam int count,
                               HttpServletRequest request) throws IOException {
        return results(store.filesUnder(FileStore.RESULTS + "/" + groupId, id, count), request);
    }

    @GetMapping("/result/file/job")
    public Object jobResults(@RequestParam long groupId, @RequestParam long jobId, HttpServletRequest request)
            throws IOException {
        return results(store.filesUnder(FileStore.RESULTS + "/" + groupId + "/" + jobId, 0, Integer.MAX_VALUE), request);
    }

    /** Entries of a result folder with an id after startId, at most count. */
    @GetMapping("/result/file/sub-files")
    public Object resultSubFiles(@RequestParam long id, @RequestParam(defaultValue = "-1") long startId,
                                 @RequestParam(defaultValue = "2147483647") int count, HttpServletRequest request)
            throws IOException {
        store.refresh();
        FileStore.Entry folder = store.get(id);
        if (folder == null || !store.isFolder(folder)) {
            return fail(404, "no folder " + id);
        }
        return results(store.children(folder).stream().filter(e -> e.id > startId).limit(count).toList(), request);
    }

    @GetMapping("/result/file/stat")
    public Object resultStat(@RequestParam long id, HttpServletRequest request) throws IOException {
        store.refresh();
        FileStore.Entry e = store.get(id);
        return e == null ? fail(404, "no result file " + id) : ok(result(e, request));
    }

    /** Marks result files downloaded: body {ids: [...]} or {id: n}. */
    @PutMapping("/result/file/downloaded")
    public Object downloaded(@RequestBody Map<String, Object> body) {
        List<Object> ids = new ArrayList<>(body.get("ids") instanceof List<?> l ? l : List.of());
        ids.add(body.get("id"));
        List<Long> marked = new ArrayList<>();
        for (Object id : ids) {
            FileStore.Entry e = store.get(number(id, -1L));
            if (e != null) {
                store.markDownloaded(e);
                marked.add(e.id);
            }
        }
        return ok(Map.of("ids", marked));
    }

    private Object results(List<FileStore.Entry> entries, HttpServletRequest request) throws IOException {
        List<Object> list = new ArrayList<>();
        for (FileStore.Entry e : entries) {
            list.add(result(e, request));
        }
        return ok(list);
    }

    /** A result listing entry; group and sub-job ids come from the key Images/G/J/path. */
    private Map<String, Object> result(FileStore.Entry e, HttpServletRequest request) throws IOException {
        Map<String, Object> m = store.mode(e);
        String[] parts = e.key.split("/", 4);
        boolean inResults = parts.length > 1 && parts[0].equals(FileStore.RESULTS);
        m.put("groupId", inResults ? number(parts[1], null) : null);
        m.put("jobId", inResults && parts.length > 2 ? number(parts[2], null) : null);
        m.put("path", inResults && parts.length > 3 ? parts[3] : e.key.substring(e.key.lastIndexOf('/') + 1));
        m.put("createTime", m.get("createdAt"));
        m.put("isDownload", e.downloaded);
        m.put("storage", 1);
        if (FileStore.FILE.equals(m.get("type"))) {
            long expires = System.currentTimeMillis() + 3600_000L;
            m.put("resultType", 1);
            m.put("preSignedUrl", base(request) + "/result/file/presigned/" + e.id + "?expires=" + expires
                    + "&sign=" + tokens.issue("U", e.id + ":" + expires));
        }
        return m;
    }

    private static long receive(HttpServletRequest request, Path target, MessageDigest md5) throws IOException {
        try (InputStream in = md5 == null ? request.getInputStream() : new DigestInputStream(request.getInputStream(), md5)) {
            return Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
