/*
 * Pulls the release list from a configured URL and refreshes local script files for the software
 * ids in scriptMap. run hands each matching release to updateScript, which reads that release's
 * policy JSON, keeps only safe entries under scripts, and makes sure the temp download matches the
 * policy MD5. Files whose installed copy already matches are skipped, and update copies the rest
 * over their targets in one pass. Each level logs and swallows its failures, so one bad release
 * does not stop the others.
 */
package com.fenvitor.infra.updater;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ScriptUpdater implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ScriptUpdater.class);

    /**
     * Defaults to a production Windows release query when release.url is not set, and the response
     * is read as a Result.
     */
    @Value("${release.url:http://203.0.113.10/release-version/product?productId=4&profile=prod&branch=windows}")
    String RELEASE_URL;
    private RestTemplate restTemplate;
    /**
     * Maps software ids in the release list to a label used only for logging; run skips any
     * release whose id is absent.
     */
    private Map<Integer, String> scriptMap = new HashMap<>();

    public ScriptUpdater(RestTemplateBuilder builder) {
        restTemplate = builder.build();
        scriptMap.put(11, "maya");
        scriptMap.put(12, "max");
        scriptMap.put(13, "c4d");
        scriptMap.put(29, "blender");
        scriptMap.put(18, "启动配置");
        scriptMap.put(17, "houdini");
    }

    @Override
    public void run() {
        try {
            Result result = restTemplate.getForObject(RELEASE_URL, Result.class);
            if (result.isSuccess()) {
                ReleaseVersionModel model = result.getData();
                List<ReleaseVersion> software = model.getSoftwares();
                for (ReleaseVersion releaseVersion : software) {
                    String type = scriptMap.get(releaseVersion.getSoftwareId());
                    if (type != null) {
                        log.info("start update script {}", type);
                        updateScript(releaseVersion);
                    }
                }
            } else {
                log.error("update script error {}", result);
            }
        } catch (Exception e) {
            log.error("update script error", e);
        }
    }

    /**
     * Builds the whole copy set before touching any installed file, so an exception partway
     * through the list leaves every target unchanged.
     */
    public void updateScript(ReleaseVersion releaseVersion) {
        try {
            Map<Path, Path> updateMap = new HashMap<>();
            String policyUrl = releaseVersion.getPolicyUrl();
            byte[] bytes = readFile(policyUrl);
            Policy policy = StaticObjects.objectMapper.readValue(bytes, Policy.class);
            List<Policy.File> files = policy.getFiles();
            for (Policy.File file : files) {
                // Entries outside the scripts tree, absolute paths and paths with .. are skipped
                // before any URL or local path is built from them.
                if (!isScriptPath(file.getPath())) {
                    continue;
                }
                String url = fileUrl(policyUrl, file.getPath());
                Path downloadTarget = PathUtils.scriptUpdateTmp(releaseVersion,file.getPath());
                // A cached download is used only when it matches the policy's MD5, and a fresh
                // one that does not match is not installed.
                if (!matches(downloadTarget, file.getMd5())) {
                    downloadFile(url, downloadTarget);
                    if (!matches(downloadTarget, file.getMd5())) {
                        continue;
                    }
                }
                // An installed file that already matches the MD5 needs no copy, so repeated runs
                // do not rewrite unchanged scripts.
                Path target = PathUtils.scriptPath(file.getPath());
                if (matches(target, file.getMd5())) {
                    continue;
                }
                updateMap.put(downloadTarget, target);
            }
            update(updateMap);
        } catch (Exception e) {
            log.error(" update script error", e);
        }
    }

    /**
     * Copies each verified download over its target; an IOException stops the loop, so targets not
     * yet reached keep their old content while earlier ones are already replaced.
     */
    void update(Map<Path, Path> updateMap) throws IOException {
        for (Map.Entry<Path, Path> entry : updateMap.entrySet()) {
            Path downloadTarget = entry.getKey();
            Path target = entry.getValue();
            Files.copy(downloadTarget, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("update script {}", target);
        }
    }

    /**
     * A missing file never matches; otherwise the MD5 that MD5Utils computes is compared with the
     * expected string by exact equality.
     */
    private static boolean matches(Path file, String md5) throws IOException {
        return Files.exists(file) && Objects.equals(MD5Utils.calc(file), md5);
    }

    private static boolean isScriptPath(String path) {
        if (path == null || !path.startsWith("scripts")) {
            return false;
        }
        try {
            Path relative = Paths.get(path);
            if (relative.isAbsolute()) {
                return false;
            }
            // Iterating a Path yields its name elements, so scripts/../x is rejected at the ..
            // element even though it passed the prefix test.
            for (Path element : relative) {
                if ("..".equals(element.toString())) {
                    return false;
                }
            }
            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Swaps policy.json in the policy URL for the file path, e.g. base/v1/policy.json with
     * scripts/a.py gives base/v1/scripts/a.py; String.replace changes every occurrence.
     */
    String fileUrl(String policyUrl, String path) {
        return policyUrl.replace("policy.json", path);
    }

    /**
     * Writes the body only on 200 OK; any other status that does not throw leaves the target as it
     * was, and the caller's second MD5 check then skips the file.
     */
    public void downloadFile(String fileUrl, Path target) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        ResponseEntity<byte[]> response = restTemplate.exchange(fileUrl, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        if (response.getStatusCode() == HttpStatus.OK) {
            Files.write(target, response.getBody());
        }
    }

    /**
     * Sends the same request as downloadFile but keeps the body in memory; returns null for a
     * non-200 status that does not throw.
     */
    public byte[] readFile(String fileUrl) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        ResponseEntity<byte[]> response = restTemplate.exchange(fileUrl, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return response.getBody();
        }
        return null;
    }

}
