package stubs;

import jakarta.annotation.Resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;

/**
 * Stand-in for the desktop client xneo.exe (xneo.address): the user's auth token, the upload progress
 * the service reports (kept per task id; GET /resolve?id= reads it back) and the download folder rule
 * of a task (set by the POST beside it; none = "").
 */
@RestController
public class XneoController {
    @Resource
    private Tokens tokens;
    private final Map<String, Object> progress = new ConcurrentHashMap<>();
    private final Map<String, String> dirRules = new ConcurrentHashMap<>();

    @GetMapping("/userToken")
    public ResponseEntity<String> userToken(@RequestHeader(required = false) String userId) {
        return userId == null || userId.isBlank() ? ResponseEntity.badRequest().body("no userId header")
                : ResponseEntity.ok(tokens.issue(Tokens.AUTH, userId));
    }

    @PutMapping("/resolve")
    public Object updateProgress(@RequestHeader(required = false) String userId, @RequestBody Map<String, Object> body) {
        Map<String, Object> entry = new LinkedHashMap<>(body);
        entry.put("userId", userId);
        progress.put(String.valueOf(body.get("id")), entry);
        return entry;
    }

    @GetMapping("/resolve")
    public ResponseEntity<Object> progress(@RequestParam String id) {
        Object entry = progress.get(id);
        return entry == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(entry);
    }

    @GetMapping("/config/common/dirRule")
    public Object dirRule(@RequestParam String taskId, @RequestParam String softwareType) {
        return PlatformController.ok(dirRules.getOrDefault(taskId + ":" + softwareType, ""));
    }

    @PostMapping("/config/common/dirRule")
    public Object storeDirRule(@RequestParam String taskId, @RequestParam String softwareType, @RequestBody String rule) {
        dirRules.put(taskId + ":" + softwareType, rule);
        return PlatformController.ok(rule);
    }
}
