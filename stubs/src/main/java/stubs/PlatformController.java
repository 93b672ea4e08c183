package stubs;

import static stubs.TransporterController.number;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.annotation.Resource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.*;

/**
 * Stand-in for the platform gateway (platform.address): xneo-console (farm token, keep-alive, task
 * groups and user config as stored by the POSTs beside them), the farm manager (transporter list: this
 * app), renderhippo (the render farm is not rebuilt: it keeps the groups, jobs and orders it was sent
 * and answers from them) and rendermqu (POST /rendermqu/messages enqueues a
 * message, GET lists those not acknowledged, PUT &id= acknowledges). Replies are the service's
 * ResultCoat {code 1, message, data: ResultSweater {code 0 = success, msg, message, data}}.
 */
@RestController
public class PlatformController {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Resource
    private Tokens tokens;
    @Value("${stubs.farm-id}")
    private Integer defaultFarm;
    @Value("${stubs.ssh-port}")
    private Integer sshPort;

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, Map<String, Object>> groups = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> messages = new ConcurrentHashMap<>();
    private final Map<String, Object> stored = new ConcurrentHashMap<>();

    static Map<String, Object> coat(int code, String message, Object data) {
        Map<String, Object> sweater = new LinkedHashMap<>();
        sweater.put("code", code);
        sweater.put("msg", message);
        sweater.put("message", message);
        sweater.put("data", data);
        return TransporterController.ok(sweater);
    }

    static Map<String, Object> ok(Object data) {
        return coat(0, "success", data);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A farm JWT for the caller and the farm's manager endpoint (this app). */
    @GetMapping("/xneo-console/transport/token")
    public Object token(@RequestParam(required = false) Integer farmId, @RequestAttribute String subject,
                        HttpServletRequest request) {
        return ok(Map.of("token", tokens.issue(Tokens.JWT, (farmId == null ? defaultFarm : farmId) + ":" + subject),
                "endpoint", TransporterController.base(request)));
    }

    @GetMapping("/xneo-console/alive")
    public Object alive(@RequestAttribute String subject) {
        stored.put("alive:" + subject, now());
        return ok(Map.of("userId", subject, "lastAlive", stored.get("alive:" + subject)));
    }

    /** When the caller's last keep-alive came (null = never), without counting as one. */
    @GetMapping("/xneo-console/alive/last")
    public Object lastAlive(@RequestAttribute String subject) {
        return ok(stored.get("alive:" + subject));
    }

    @GetMapping("/xneo-console/groupInfos/xneo/v2")
    public Object taskGroups(@RequestParam String groupId) {
        return ok(stored.getOrDefault("groups:" + groupId, List.of()));
    }

    @PostMapping("/xneo-console/groupInfos/xneo/v2")
    public Object storeTaskGroups(@RequestParam String groupId, @RequestBody List<Object> body) {
        stored.put("groups:" + groupId, body);
        return ok(body);
    }

    @GetMapping("/xneo-console/user/commonConfig")
    public Object userConfig(@RequestAttribute String subject) {
        return ok(stored.getOrDefault("config:" + subject, Map.of()));
    }

    @PostMapping("/xneo-console/user/commonConfig")
    public Object storeUserConfig(@RequestAttribute String subject, @RequestBody Map<String, Object> body) {
        stored.put("config:" + subject, body);
        return ok(body);
    }

    /** The farm's transporters: this app, for files of any size (its HTTP port stands for the FASP port). */
    @GetMapping("/manager/transport/front")
    public Object transporters(HttpServletRequest request) {
        String farmUser = tokens.subject(Tokens.JWT, request.getHeader("X-JWT-TOKEN"));
        if (farmUser == null) {
            return Map.of("code", 11, "success", false, "message", "invalid token");
        }
        String base = TransporterController.base(request);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", Integer.valueOf(farmUser.substring(0, farmUser.indexOf(':'))));
        for (String name : List.of("endpoint", "externalDomain", "intranetDomain", "osExternalDomain")) {
            t.put(name, base);
        }
        for (String os : List.of("", "os")) {
            t.put(os.isEmpty() ? "host" : "osHost", request.getServerName());
            t.put(os + "FASPPort", request.getServerPort());
            t.put(os + "SSHPort", sshPort);
        }
        t.put("ruleList", List.of(Map.of("fileMinSize", 0L, "fileMaxSize", Long.MAX_VALUE)));
        return Map.of("code", 1, "success", true, "message", "success", "data", List.of(t));
    }

    /** A resolve job: a new group holding what was sent; its job id finds it too. */
    @PostMapping("/renderhippo/jobs")
    public Object createJob(@RequestBody Map<String, Object> body) {
        long groupId = ids.incrementAndGet(), jobId = ids.incrementAndGet();
        Map<String, Object> group = Collections.synchronizedMap(new LinkedHashMap<>(body));
        group.putAll(Map.of("id", groupId, "jobId", jobId, "submitTime", now()));
        groups.put(groupId, group);
        return ok(Map.of("id", jobId, "groupId", groupId));
    }

    /** Analysis result of a resolve job (found by groupId, id or jobId), kept in its group. */
    @PutMapping("/renderhippo/jobs")
    public Object analysisResult(@RequestBody Map<String, Object> body) {
        return update(body.getOrDefault("groupId", body.getOrDefault("id", body.get("jobId"))), "analysis", body);
    }

    /** Submits a group (by group or job id): what was sent is merged into it (one not seen yet is taken as sent). */
    @PutMapping("/renderhippo/groups")
    public Object submit(@RequestBody Map<String, Object> body) {
        Long id = number(body.getOrDefault("id", body.get("groupId")), null);
        if (id == null) {
            return coat(400, "no group id", null);
        }
        Map<String, Object> group = find(id) != null ? find(id) : groups.computeIfAbsent(id,
                k -> Collections.synchronizedMap(new LinkedHashMap<>(Map.of("id", k, "submitTime", now()))));
        body.remove("id");
        group.putAll(body);
        group.put("state", "submitted");
        return ok(group);
    }

    @PostMapping("/renderhippo/groups/layer")
    public Object startRender(@RequestBody Map<String, Object> body) {
        return update(body.get("id"), "render", body);
    }

    @PutMapping("/renderhippo/groups/transmission")
    public Object transmission(@RequestBody Map<String, Object> body) {
        return update(body.get("jobId"), "transmission", body);
    }

    private Object update(Object id, String name, Map<String, Object> body) {
        Map<String, Object> group = find(id);
        if (group == null) {
            return coat(404, "no group " + id, null);
        }
        group.put(name, body);
        return ok(group);
    }

    /** MissionDetail of a group: what it was sent; farmId (default stubs.farm-id) as text, number from its order. */
    @GetMapping("/renderhippo/groups/{id}")
    public Object group(@PathVariable long id) {
        Map<String, Object> group = find(id);
        if (group == null) {
            return coat(404, "no group " + id, null);
        }
        Map<String, Object> detail = new LinkedHashMap<>(group);
        detail.put("farmId", String.valueOf(group.getOrDefault("farmId", defaultFarm)));
        Map<String, Object> order = orders.get(number(group.get("orderId"), -1L));
        detail.putIfAbsent("number", order != null ? order.get("number") : String.valueOf(group.get("id")));
        detail.computeIfPresent("softwareType", (k, v) -> String.valueOf(v));
        return ok(detail);
    }

    /** Code 0 and the idsMap the group was sent (none = every sub-job) for a known group, 404 otherwise. */
    @GetMapping("/renderhippo/sub_missions/downloadable")
    public Object downloadable(@RequestParam long id) {
        Map<String, Object> group = find(id);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", group == null ? 404 : 0);
        result.put("idsMap", group == null ? null : group.get("idsMap"));
        return ok(result);
    }

    @PostMapping("/renderhippo/orders")
    public Object createOrder(@RequestBody Map<String, Object> body, @RequestAttribute String subject) {
        long orderId = ids.incrementAndGet();
        Map<String, Object> order = new LinkedHashMap<>(body);
        order.put("orderId", orderId);
        order.put("number", LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + orderId);
        order.put("accountId", (long) subject.hashCode() & 0xffffffL);
        order.put("accountName", subject);
        order.put("farmId", number(body.get("farmId"), (long) defaultFarm).intValue());
        order.put("code", 0);
        orders.put(orderId, order);
        return ok(order);
    }

    /** An operation record; the service does not read the reply and nothing reads the records. */
    @PostMapping("/renderhippo/c_missions/operation")
    public Object addOperation(@RequestBody Map<String, Object> body) {
        return ok(body);
    }

    private Map<String, Object> find(Object id) {
        Long value = number(id, null);
        return groups.values().stream().filter(g -> value != null && (value.equals(number(g.get("id"), null))
                || value.equals(number(g.get("jobId"), null)))).findFirst().orElse(null);
    }

    /** Enqueues a message whose JSON is the body, e.g. {"type":"OUTPUT_RESULT","id":G,"subId":J,"isKey":0}. */
    @PostMapping("/rendermqu/messages")
    public Object enqueue(@RequestParam(defaultValue = "1") String product,
                          @RequestParam(defaultValue = "directional") String event, @RequestBody Map<String, Object> body) {
        long id = ids.incrementAndGet();
        messages.put(id, new ConcurrentHashMap<>(Map.of("id", id, "queue", product + "/" + event, "message", body)));
        return ok(messages.get(id));
    }

    /** Up to 50 messages of the queue not yet acknowledged, oldest first. */
    @GetMapping("/rendermqu/messages")
    public Object messages(@RequestParam String product, @RequestParam String event) {
        return ok(messages.values().stream()
                .filter(m -> m.get("queue").equals(product + "/" + event) && !m.containsKey("acked"))
                .sorted(Comparator.comparingLong(m -> (Long) m.get("id"))).limit(50)
                .map(m -> Map.of("id", m.get("id"), "message", m.get("message"))).toList());
    }

    @PutMapping("/rendermqu/messages")
    public Object ack(@RequestParam String id) {
        Map<String, Object> message = messages.get(number(id, -1L));
        if (message == null) {
            return coat(404, "no message " + id, null);
        }
        message.put("acked", now());
        return ok(List.of());
    }
}
