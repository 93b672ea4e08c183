package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the transporter's storage. The bytes of the entry with key "a/b.txt" are the file
 * files/a/b.txt under stubs.storage; ids (root folder = 0), hashes, download marks, upload states and
 * the multipart uploads under way are kept in index.json beside it. Files put into files/ by hand get
 * ids on the next listing. Render results: files/Images/G/J/p is result p of sub-job J of job group G.
 */
@Component
public class FileStore {
    /** Entry types, as com.fenvitor.transport.model.FileType. */
    public static final String FILE = "1", FOLDER = "2";
    public static final String RESULTS = "Images";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static class Entry {
        public long id;
        public String key;
        public String hash, hashType, num;
        public int downloaded;
    }

    public static class Index {
        public long nextId = 1, nextUpload = 1;
        public Map<String, Entry> entries = new TreeMap<>();
        /** upload id -> state: 41 stored, 32 under way, 37 aborted. */
        public Map<String, Integer> uploads = new HashMap<>();
        public Map<String, Map<String, Object>> multiparts = new HashMap<>();
    }

    final Path root, files, tmp;
    private final ObjectMapper json;
    private final Index index;
    private final Map<Long, Entry> byId = new HashMap<>();

    public FileStore(@Value("${stubs.storage}") String storage, ObjectMapper json) throws IOException {
        this.root = Path.of(storage).toAbsolutePath().normalize();
        this.files = Files.createDirectories(root.resolve("files"));
        this.tmp = Files.createDirectories(root.resolve("tmp"));
        this.json = json;
        Path file = root.resolve("index.json");
        index = Files.exists(file) ? json.readValue(file.toFile(), Index.class) : new Index();
        index.entries.values().forEach(e -> byId.put(e.id, e));
        refresh();
    }

    /** Normalised key ("/"-separated, relative, no "." or ".." parts), or null when not a valid key. */
    public static String key(String raw) {
        if (raw == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : raw.replace('\\', '/').split("/")) {
            if (part.equals("..") || part.contains(":")) {
                return null;
            }
            if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    public Path path(Entry e) {
        return files.resolve(e.key);
    }

    public boolean isFolder(Entry e) {
        return Files.isDirectory(path(e));
    }

    public synchronized Entry get(long id) {
        return byId.get(id);
    }

    public synchronized Entry at(String key) {
        return key == null ? null : index.entries.get(key);
    }

    /** Gives ids to the files on disk that have none and drops entries whose file is gone. */
    public synchronized void refresh() {
        boolean changed = index.entries.values().removeIf(e -> !Files.exists(path(e)) && byId.remove(e.id) != null);
        try (Stream<Path> walk = Files.walk(files)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String key = files.relativize(p).toString().replace('\\', '/');
                if (!index.entries.containsKey(key)) {
                    Entry e = new Entry();
                    e.key = key;
                    e.id = key.isEmpty() ? 0 : index.nextId++;
                    index.entries.put(key, e);
                    byId.put(e.id, e);
                    changed = true;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (changed) {
            save();
        }
    }

    public synchronized List<Entry> children(Entry folder) {
        return index.entries.values().stream().filter(e -> !e.key.isEmpty() && parentKey(e.key).equals(folder.key))
                .sorted(Comparator.comparingLong(e -> e.id)).toList();
    }

    /** Files (not folders) under the key prefix, by id, after the id cursor. */
    public synchronized List<Entry> filesUnder(String prefix, long afterId, int count) {
        refresh();
        return index.entries.values().stream().filter(e -> e.key.startsWith(prefix + "/") && e.id > afterId && !isFolder(e))
                .sorted(Comparator.comparingLong(e -> e.id)).limit(count).toList();
    }

    public synchronized List<Entry> withHash(String hash) {
        return index.entries.values().stream().filter(e -> hash != null && hash.equals(e.hash) && !isFolder(e)).toList();
    }

    public synchronized Entry mkdirs(String key) throws IOException {
        Files.createDirectories(files.resolve(key));
        refresh();
        return index.entries.get(key);
    }

    /** Moves source to the key (replacing a file there) and records the upload's attributes. */
    public synchronized Entry store(Path source, String key, String hash, String hashType, String num, Long modifyTime)
            throws IOException {
        Path target = files.resolve(key);
        if (Files.isDirectory(target)) {
            throw new IOException("a folder is at " + key);
        }
        Files.createDirectories(target.getParent());
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        if (modifyTime != null) {
            Files.setLastModifiedTime(target, FileTime.fromMillis(modifyTime));
        }
        refresh();
        Entry e = index.entries.get(key);
        e.hash = hash;
        e.hashType = hashType;
        e.num = num;
        save();
        return e;
    }

    public synchronized void delete(Entry e) throws IOException {
        deleteTree(path(e));
        refresh();
    }

    public synchronized void markDownloaded(Entry e) {
        e.downloaded = 1;
        save();
    }

    public synchronized String newUpload(String prefix, int state, Map<String, Object> multipart) {
        String id = prefix + index.nextUpload++;
        index.uploads.put(id, state);
        if (multipart != null) {
            index.multiparts.put(id, multipart);
        }
        save();
        return id;
    }

    public synchronized Map<String, Object> multipart(String uploadId) {
        return index.multiparts.get(uploadId);
    }

    /** Sets a final state of a multipart upload, which ends it. */
    public synchronized void uploadState(String id, int state) {
        index.uploads.put(id, state);
        index.multiparts.remove(id);
        save();
    }

    public synchronized Map<String, Integer> uploadStates(List<String> ids) {
        Map<String, Integer> states = new LinkedHashMap<>();
        ids.stream().filter(index.uploads::containsKey).forEach(id -> states.put(id, index.uploads.get(id)));
        return states;
    }

    /** The FileMode of an entry, as the transporter lists it. */
    public Map<String, Object> mode(Entry e) throws IOException {
        BasicFileAttributes a = Files.readAttributes(path(e), BasicFileAttributes.class);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("name", e.key.substring(e.key.lastIndexOf('/') + 1));
        m.put("path", e.key);
        m.put("parent", e.key.isEmpty() ? null : at(parentKey(e.key)).id);
        m.put("type", a.isDirectory() ? FOLDER : FILE);
        m.put("size", a.isDirectory() ? 0L : a.size());
        m.put("num", e.num);
        m.put("hash", e.hash);
        m.put("modified", time(a.lastModifiedTime()));
        m.put("createdAt", time(a.creationTime()));
        return m;
    }

    static String parentKey(String key) {
        return key.substring(0, Math.max(0, key.lastIndexOf('/')));
    }

    static String time(FileTime time) {
        return LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault()).format(TIME);
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    private void save() {
        try {
            Path temp = Files.createTempFile(root, "index", ".json");
            json.writeValue(temp.toFile(), index);
            Files.move(temp, root.resolve("index.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
