package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;

/**
 * Stand-in for the release server ScriptUpdater reads (release.url). A release is a folder
 * stubs.release-dir/SOFTWARE_ID/VERSION holding scripts/...: the release list names the highest
 * version of each software id, its policy.json lists the folder's files with their MD5, and the files
 * are served from it.
 */
@RestController
public class ReleaseController {
    @Value("${stubs.release-dir}")
    private Path releaseDir;
    @Resource
    private ObjectMapper json;

    @GetMapping("/release-version/product")
    public Object releases(@RequestParam String profile, @RequestParam String branch, HttpServletRequest request)
            throws IOException {
        List<Object> softwares = new ArrayList<>();
        for (Path software : list(releaseDir, false)) {
            String id = software.getFileName().toString();
            Path version = list(software, false).stream().max(Comparator.comparing(ReleaseController::order))
                    .orElse(null);
            if (id.matches("\\d+") && version != null) {
                Map<String, Object> release = new LinkedHashMap<>();
                release.put("id", Integer.valueOf(id));
                release.put("softwareId", Integer.valueOf(id));
                release.put("profile", profile);
                release.put("branch", branch);
                release.put("version", version.getFileName().toString());
                release.put("policyUrl", TransporterController.base(request) + "/release-files/" + id + "/"
                        + version.getFileName() + "/policy.json");
                release.put("size", list(version, true).stream().mapToLong(p -> p.toFile().length()).sum());
                softwares.add(release);
            }
        }
        return Map.of("code", 1, "success", true, "message", "success", "data", Map.of("softwares", softwares));
    }

    @GetMapping("/release-files/{software}/{version}/policy.json")
    public ResponseEntity<byte[]> policy(@PathVariable String software, @PathVariable String version)
            throws IOException, NoSuchAlgorithmException {
        Path folder = releaseDir.resolve(software).resolve(version);
        List<Object> files = new ArrayList<>();
        for (Path file : list(folder, true)) {
            files.add(Map.of("path", folder.relativize(file).toString().replace('\\', '/'), "size", Files.size(file),
                    "md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)))));
        }
        return FileStore.key(software + "/" + version) == null || files.isEmpty() ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(json.writeValueAsBytes(Map.of("version", version, "files", files)));
    }

    @GetMapping("/release-files/{software}/{version}/**")
    public ResponseEntity<FileSystemResource> file(@PathVariable String software, @PathVariable String version,
                                                   HttpServletRequest request) {
        String prefix = "/release-files/" + software + "/" + version + "/";
        String key = FileStore.key(software + "/" + version + "/" + request.getRequestURI().substring(prefix.length()));
        Path file = key == null ? null : releaseDir.resolve(key);
        return file == null || !Files.isRegularFile(file) ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(new FileSystemResource(file));
    }

    /** The files at any depth under dir, or its subfolders. */
    private static List<Path> list(Path dir, boolean files) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = files ? Files.walk(dir) : Files.list(dir)) {
            return s.filter(files ? Files::isRegularFile : Files::isDirectory).sorted().collect(Collectors.toList());
        }
    }

    /** "1.10.2" sorts after "1.9": number parts padded. */
    private static String order(Path version) {
        return Stream.of(version.getFileName().toString().split("\\."))
                .map(p -> p.matches("\\d+") ? "%010d".formatted(Long.parseLong(p)) : p).collect(Collectors.joining("."));
    }
}
