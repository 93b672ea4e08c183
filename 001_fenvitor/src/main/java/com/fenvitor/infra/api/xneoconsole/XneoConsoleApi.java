/*
 * Calls the platform console over HTTPS for four things: a transport token with farm info, a
 * keep-alive ping, task group info and the user's common config. Each reply is unwrapped from
 * ResultCoat and then from ResultSweater, and both layers must report success. The token call
 * retries with no practical limit and caches its result per farm id. The task group and user
 * config calls make one attempt; on any failure they fall back to the last good value in a cache,
 * which they refresh after each success. All three caches drop an entry twelve hours after it was
 * written.
 */
package com.fenvitor.infra.api.xneoconsole;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.support.SimpleClientHttpsRequestFactory;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.api.xneoconsole.supports.UserConfigResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class XneoConsoleApi {
    private static final Logger log = LoggerFactory.getLogger(XneoConsoleApi.class);
    /**
     * Built with the custom HTTPS request factory and the root URI, so call sites pass only paths.
     */
    private RestTemplate restTemplate;
    /**
     * Used only by tokenAndFarmInfo.
     */
    private RetryTemplate retryTemplate;
    /**
     * FarmToken per farm id; calls with a null farm id never touch this cache, so they always go
     * to the server.
     */
    private final Cache<Integer, FarmToken> cache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();
    /**
     * Last good task group list per task id, read only when a live fetch fails.
     */
    private final Cache<String, List<TaskGroupResponse>> taskGroupCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();
    /**
     * Last good user config per user id, read only when a live fetch fails.
     */
    private final Cache<String, UserConfigResponse> userConfigCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

    public XneoConsoleApi(RestTemplateBuilder builder, @Value("${platform.address:https://gw.platform.example}") String address) {
        log.info("xneo-console api init by address: {}", address);
        SimpleClientHttpsRequestFactory requestFactory = new SimpleClientHttpsRequestFactory();
        this.restTemplate = builder.rootUri(address)
                .setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(60))
                .requestFactory(() -> requestFactory)
                .build();
        this.retryTemplate = new RetryTemplate();
        // Retries on any exception with no practical limit; with the ten-second back-off set
        // below, a failing token call keeps its caller waiting, one attempt every ten seconds plus
        // the request time.
        this.retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        fixedBackOffPolicy.setBackOffPeriod(10 * 1000);
        this.retryTemplate.setBackOffPolicy(fixedBackOffPolicy);
    }

    /**
     * Returns the cached FarmToken for farmId when there is one. Otherwise it fetches one,
     * retrying until it succeeds, and caches it. A null farmId leaves the query parameter out and
     * skips the cache in both directions.
     */
    public FarmToken tokenAndFarmInfo(final Integer farmId) {
        log.info("obtain x-jwt-token from xneo-console");
        FarmToken farmInfo = null;
        if (farmId != null) {
            farmInfo = cache.getIfPresent(farmId);
        }

        if (farmInfo == null) {
            log.info("obtain x-jwt-token from xneo-console success {}", farmInfo);
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            farmInfo = this.retryTemplate.execute((RetryContext context) -> {
                // The token is read inside the lambda, so each retry attempt asks the provider
                // again instead of reusing the value from a failed attempt.
                String authToken = authTokenProvider.get();
                try {
                    HttpHeaders headers = new HttpHeaders();
                    headers.set("X-AUTH-TOKEN", authToken);
                    headers.set("appname", "xneo-desk");
                    if (GlobalConfig.isOversea()) {
                        headers.set("X-SITE", "1");
                    }
                    HttpEntity<String> entity = new HttpEntity<>(headers);

                    String url = "/xneo-console/transport/token";
                    if (farmId != null) {
                        url = url + "?farmId=" + farmId;
                    }
                    ParameterizedTypeReference<ResultCoat<FarmToken>> type = new ParameterizedTypeReference<>() {
                    };
                    ResponseEntity<ResultCoat<FarmToken>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                    ResultCoat<FarmToken> result = response.getBody();
                    // A failure flag at either envelope level throws, and the retry policy treats
                    // that like a network error and tries again after the back-off.
                    if (!result.isSuccess()) {
                        throw new RuntimeException(result.getMessage());
                    }

                    ResultSweater<FarmToken> sweater = result.getData();
                    if (!sweater.isSuccess()) {
                        throw new RuntimeException(sweater.getMessage());
                    }

                    FarmToken farmToken = sweater.getData();
                    log.info("obtain x-jwt-token from xneo-console success {}", farmToken);
                    return farmToken;
                } catch (Exception ex) {
                    log.error("obtain x-jwt-token from xneo-console error {}", ex.getMessage());

                    if (ex instanceof RuntimeException) {
                        throw ex;
                    }

                    throw new RuntimeException(ex);
                }
            });

            if (farmId != null) {
                // Written only after a successful fetch; the entry is then returned for twelve
                // hours without another request.
                cache.put(farmId, farmInfo);
            }

        }
        return farmInfo;
    }

    /**
     * Sends a single GET to the keep-alive path and ignores the reply. Any failure, including an
     * error status, is only logged, so callers never see an exception and nothing is retried.
     */
    public void userAlive() {
        String authToken = null;
        try {
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            authToken = authTokenProvider.get();
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<String> entity = new HttpEntity<>(headers);

            // xneo-console/alive  接口路径
            String url = "/xneo-console/alive";
            // Object as the target type lets any JSON body be read without a fixed shape.
            ParameterizedTypeReference<Object> type = new ParameterizedTypeReference<>() {
            };
            restTemplate.exchange(url, HttpMethod.GET, entity, type);

            log.info("user keep Alive xneo-console success");

        } catch (Exception ex) {
            log.error("user keep Alive xneo-console error {}", ex.getMessage());
        }
    }

    /**
     * Tries a live fetch for the request's task id. It falls back to the cached list when the
     * fetch returns null and refreshes the cache otherwise. It then returns the first group whose
     * softId matches the software type as text.
     */
    public TaskGroupResponse taskGroupWithCache(final TaskGroupRequest request) {
        List<TaskGroupResponse> taskGroupList = this.taskGroup(request);
        if (taskGroupList == null) {
            taskGroupList = this.taskGroupCache.getIfPresent(request.getTaskId());
        } else {
            // An empty list from a successful call still replaces the cached one, so the fallback
            // covers only failed calls.
            this.taskGroupCache.put(request.getTaskId(), taskGroupList);
        }

        if (CollectionUtils.isNotEmpty(taskGroupList)) {
            for (final TaskGroupResponse taskGroup : taskGroupList) {
                // softId is compared as a string: softwareType 3 matches softId "3", and a null
                // softwareType becomes the text null.
                if (Objects.equals(taskGroup.getSoftId(), "" + request.getSoftwareType())) {
                    return taskGroup;
                }
            }
        }

        // Null both when no group matches and when there is neither a live nor a cached list.
        return null;
    }

    /**
     * Makes a single attempt with StaticObjects.authToken. Every failure path, whether an
     * exception or an envelope reporting failure, returns null so that the caller falls back to
     * its cache.
     */
    private List<TaskGroupResponse> taskGroup(final TaskGroupRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            headers.set("content-type", "application/json");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);

            // The task id is sent as the groupId query value.
            String url = "/xneo-console/groupInfos/xneo/v2?groupId=" + request.getTaskId();
            ParameterizedTypeReference<ResultCoat<List<TaskGroupResponse>>> type = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<ResultCoat<List<TaskGroupResponse>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
            // A null body or null data makes the next lines throw, and the catch turns that into
            // null too.
            ResultCoat<List<TaskGroupResponse>> result = response.getBody();

            if (!result.isSuccess()) {
                return null;
            }

            ResultSweater<List<TaskGroupResponse>> sweater = result.getData();
            if (!sweater.isSuccess()) {
                return null;
            }

            return sweater.getData();
        } catch (Exception ex) {
            log.error("obtain taskGroup from xneo-console error {}", ex.getMessage());

            return null;
        }
    }

    /**
     * Follows the live-then-cache pattern of taskGroupWithCache; null comes back only when the
     * fetch fails and no entry for userId is cached.
     */
    public UserConfigResponse userConfigWithCache(final String userId) {
        UserConfigResponse userConfig = this.userConfig(userId);
        if (userConfig == null) {
            userConfig = this.userConfigCache.getIfPresent(userId);
        } else {
            this.userConfigCache.put(userId, userConfig);
        }

        return userConfig;
    }

    /**
     * The request carries only the static auth token and not userId; the caller uses userId only
     * as the cache key.
     */
    private UserConfigResponse userConfig(final String userId) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            headers.set("content-type", "application/json");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);

            // productType is the same constant for every call.
            String url = "/xneo-console/user/commonConfig?productType=1";
            ParameterizedTypeReference<ResultCoat<UserConfigResponse>> type = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<ResultCoat<UserConfigResponse>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
            ResultCoat<UserConfigResponse> result = response.getBody();

            if (!result.isSuccess()) {
                return null;
            }

            ResultSweater<UserConfigResponse> sweater = result.getData();
            if (!sweater.isSuccess()) {
                return null;
            }

            return sweater.getData();
        } catch (Exception ex) {
            log.error("obtain userConfig from xneo-console error {}", ex.getMessage());

            return null;
        }
    }
}
