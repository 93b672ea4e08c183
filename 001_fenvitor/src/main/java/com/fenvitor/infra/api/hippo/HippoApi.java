/*
 * Calls the render platform's job, order and mission endpoints through a RestTemplate rooted at
 * the configured gateway address. Every call sends an auth token header, an appname and, in
 * overseas mode, an X-SITE flag. Most methods build these headers inline, while addOperationRecord
 * takes them from ApiHelper. Responses come wrapped twice: an outer ResultCoat reports whether the
 * call worked, and an inner ResultSweater carries the operation's own success, msg and data. Each
 * method checks the outer layer first. The two lookups use a check, lock, check-again pattern
 * around Guava caches, so concurrent callers that miss the same entry fetch it once.
 */
package com.fenvitor.infra.api.hippo;

import com.fenvitor.infra.api.ApiHelper;
import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.hippo.supports.AnalysisResultJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOperationRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderResponse;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobResponse;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.api.hippo.supports.StartRenderJobRequest;
import com.fenvitor.infra.api.hippo.supports.StartRenderResult;
import com.fenvitor.infra.api.hippo.supports.SubmitJobRequest;
import com.fenvitor.infra.api.hippo.supports.SubmitJobResult;
import com.fenvitor.infra.api.hippo.supports.SyncUploadProgressRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the renderhippo endpoints. The two lookup methods cache and retry a few times. The
 * other calls never throw: failures go into the returned result object or only into the log.
 */
@Component
public class HippoApi {
    private static final Logger log = LoggerFactory.getLogger(HippoApi.class);
    private RestTemplate restTemplate;
    private RetryTemplate retryTemplate;
    /**
     * Keyed by job id and kept for 36 hours after the last read. An entry that keeps being read is
     * never refetched, so later changes on the platform are not seen.
     */
    private final Cache<Long, MissionDetail> cache = CacheBuilder.newBuilder().expireAfterAccess(36, TimeUnit.HOURS).build();
    /**
     * Keyed by "taskId:jobId" and dropped one hour after its last read.
     */
    private final Cache<String, MissionDownloadable> downloadableCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();


    /**
     * Every URL used below is a path under this root address. A connection must open within 5
     * seconds and a response must be read within 60.
     */
    public HippoApi(RestTemplateBuilder builder, @Value("${platform.address:https://gateway.renderfarm.example}") String address) {
        this.restTemplate = builder.rootUri(address)
                .setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(60))
                .build();
        retryTemplate = new RetryTemplate();
        // The policy's default of 3 attempts, with its default fixed pause between attempts; the
        // last failure is thrown to the caller of the lookup methods.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy());
        retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    }

    /**
     * One lock serves all job ids, so a slow fetch for one job holds up cache misses for every
     * other job. Cache hits skip the lock entirely.
     */
    ReentrantLock missionDetailLock=new ReentrantLock();
    public MissionDetail missionDetail(Long jobId) {
        log.info("call hippo get mission [{}] detail", jobId);
        // Fast path without taking the lock.
        MissionDetail missionDetail = cache.getIfPresent(jobId);

        if (missionDetail == null) {
            try {
                missionDetailLock.lock();
                // Checked again under the lock because another thread may have filled the entry
                // while this one waited.
                missionDetail = cache.getIfPresent(jobId);
                if(missionDetail ==null) {
                    // The fetch never returns null, because a missing payload throws instead. If
                    // the retries run out, the exception leaves this method and nothing is cached,
                    // so the next call tries again.
                    missionDetail = missionDetail0(jobId);
                    log.info("call hippo get mission [{}] detail {}", jobId, missionDetail);
                    cache.put(jobId, missionDetail);
                }
            } finally {
                missionDetailLock.unlock();
            }
        }

        return missionDetail;
    }

    /**
     * Fetches one job's group details with the retry template. The token is read inside the
     * callback, so each attempt sends the shared token as it is at that moment.
     */
    MissionDetail missionDetail0(Long jobId) {
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        return retryTemplate.execute(context -> {
            String authToken = authTokenProvider.get();

            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-AUTH-TOKEN", authToken);
                headers.set("appname", "xneo-desk");
                if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
                String url = "/renderhippo/groups/" + jobId;

                ParameterizedTypeReference<ResultCoat<MissionDetail>> type = new ParameterizedTypeReference<>() {
                };

                // A GET with no body. The type reference keeps the nested generic types, so the
                // JSON is mapped into MissionDetail rather than plain maps.
                ResponseEntity<ResultCoat<MissionDetail>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                ResultCoat<MissionDetail> result = response.getBody();
                // An outer failure and a missing inner payload both become RuntimeExceptions
                // carrying the platform's message, and the retry template counts each one as a
                // failed attempt. A null body also fails here, with a NullPointerException.
                if (!result.isSuccess()) throw new RuntimeException(result.getMessage());
                ResultSweater<MissionDetail> sweater = result.getData();
                MissionDetail data = sweater.getData();
                if (data == null) throw new RuntimeException(sweater.getMsg());
                return data;
            } catch (Exception ex) {

                log.error("call hippo get mission [{}] detail error {}", jobId, ex.getMessage());
                // Runtime exceptions pass through unchanged and anything else is wrapped, so the
                // callback throws only unchecked exceptions.
                if (ex instanceof RuntimeException)
                    throw ex;
                throw new RuntimeException(ex);
            }

        });

    }

    /**
     * Like the detail lock, one lock guards every key of the downloadable cache.
     */
    ReentrantLock missionDownloadableLock=new ReentrantLock();
    public MissionDownloadable missionDownloadable(String taskId, Long jobId) {
        log.info("call hippo get mission Downloadable [{}] detail", jobId);
        // The task id is part of the cache key only; the request uses just the job id. Two task
        // ids with the same job id are therefore cached, and fetched, separately.
        String key = taskId + ":" + jobId;
        MissionDownloadable missionDownloadable = downloadableCache.getIfPresent(key);
        if (missionDownloadable == null) {
            try {
                missionDownloadableLock.lock();
                missionDownloadable = downloadableCache.getIfPresent(key);
                if (missionDownloadable == null) {
                    missionDownloadable = missionDownloadable0(jobId);
                    downloadableCache.put(key, missionDownloadable);
                }
            } finally {
                missionDownloadableLock.unlock();
            }
        }

        return missionDownloadable;
    }

    /**
     * Public and uncached, so calling it directly always goes to the platform, still with the
     * retry template's attempts. It follows the same failure rules as missionDetail0.
     */
    public MissionDownloadable missionDownloadable0(Long jobId) {

        AuthTokenProvider authTokenProvider = new AuthTokenProvider();

        return retryTemplate.execute(context -> {
            String authToken = authTokenProvider.get();

            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-AUTH-TOKEN", authToken);
                headers.set("appname", "xneo-desk");
                if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
                String url = "/renderhippo/sub_missions/downloadable?id=" + jobId + "&recordOperation=0";

                ParameterizedTypeReference<ResultCoat<MissionDownloadable>> type = new ParameterizedTypeReference<>() {
                };

                ResponseEntity<ResultCoat<MissionDownloadable>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                ResultCoat<MissionDownloadable> result = response.getBody();
                if (!result.isSuccess()) throw new RuntimeException(result.getMessage());
                ResultSweater<MissionDownloadable> sweater = result.getData();
                MissionDownloadable data = sweater.getData();
                if (data == null) throw new RuntimeException(sweater.getMsg());
                return data;
            } catch (Exception ex) {

                log.error("call hippo get mission Downloadable [{}] detail error {}", jobId, ex.getMessage());
                if (ex instanceof RuntimeException)
                    throw ex;
                throw new RuntimeException(ex);
            }



        });

    }

    /**
     * Posts a new order and copies the platform's fields into a fresh response. result becomes
     * true only when both layers report success. Otherwise message holds the outer message, the
     * inner msg, or "EX:" plus the exception's message.
     */
    public CreateOrderResponse createOrder(CreateOrderRequest request) {
        CreateOrderResponse res = new CreateOrderResponse();

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<CreateOrderRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/orders";

            ParameterizedTypeReference<ResultCoat<CreateOrderResponse>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<CreateOrderResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            // A null body makes the next line throw, and the catch turns that into an "EX:"
            // message.
            ResultCoat<CreateOrderResponse> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<CreateOrderResponse> sweater = result.getData();
                if (sweater.isSuccess()) {
                    // The payload is not null-checked. An inner success with no data throws on the
                    // next line and ends up as an "EX:" message with result still false.
                    CreateOrderResponse data = sweater.getData();
                    res.setOrderId(data.getOrderId());
                    res.setNumber(data.getNumber());
                    res.setAccountId(data.getAccountId());
                    res.setAccountName(data.getAccountName());
                    res.setFarmId(data.getFarmId());
                    res.setCode(data.getCode());
                    res.setResult(true);
                    res.setCode(data.getCode());
                } else {
                    res.setMessage(sweater.getMsg());
                }
            } else {
                res.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo create order error {}", ex.getMessage());
            res.setMessage("EX:" + ex.getMessage());
        }
        return res;
    }

    /**
     * Posts a resolve job and returns its id and group id. Here the code comes from the inner
     * wrapper, not from the payload as in createOrder.
     */
    public CreateResolveJobResponse createResolveJob(CreateResolveJobRequest request) {
        CreateResolveJobResponse res = new CreateResolveJobResponse();

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<CreateResolveJobRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/jobs";

            ParameterizedTypeReference<ResultCoat<CreateResolveJobResponse>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<CreateResolveJobResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<CreateResolveJobResponse> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<CreateResolveJobResponse> sweater = result.getData();
                if (sweater.isSuccess()) {
                    CreateResolveJobResponse data = sweater.getData();
                    res.setResult(true);
                    res.setId(data.getId());
                    res.setGroupId(data.getGroupId());
                    res.setCode(sweater.getCode());
                } else {
                    res.setMessage(sweater.getMsg());
                }
            } else {

                // Only an outer failure is logged. An inner failure is reported to the caller
                // through message alone.
                log.error("call hippo create Resolve Job failure {}", result.getMessage());
                res.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo create Resolve Job error {}", ex.getMessage());
            res.setMessage("EX:" + ex.getMessage());
        }
        return res;
    }

    /**
     * Submits the group with PUT. The response payload is never read, so the result carries only
     * the success flag or a failure message.
     */
    public SubmitJobResult submitJob(SubmitJobRequest request) {
        SubmitJobResult submitJobResult = new SubmitJobResult();

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<SubmitJobRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/groups";
            ParameterizedTypeReference<ResultCoat<SubmitJobResult>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<SubmitJobResult>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<SubmitJobResult> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<SubmitJobResult> sweater = result.getData();
                if (sweater.isSuccess()) {
                    submitJobResult.setResult(true);
                } else {
                    log.error("call hippo submit Job failure {} ", sweater);
                    submitJobResult.setMessage(sweater.getMsg());
                }
            } else {
                log.error("call hippo submit Job failure {}", result);
                submitJobResult.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            // Passes the exception itself, so the stack trace is logged. The other methods log
            // only the exception's message.
            log.error("call hippo submit Job error", ex);
            submitJobResult.setMessage("EX:" + ex.getMessage());
        }
        return submitJobResult;
    }

    /**
     * Posts a layer render request. With the wildcard type the inner payload is ignored, and only
     * the two success flags decide result.
     */
    public StartRenderResult startRender(StartRenderJobRequest request) {
        StartRenderResult startRenderResult = new StartRenderResult();

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<StartRenderJobRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/groups/layer";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.info("call hippo StartRender Job success {} ", request);
                    startRenderResult.setResult(true);
                } else {
                    log.error("call hippo StartRender Job failure {} ", sweater);
                    startRenderResult.setMessage(sweater.getMsg());
                }
            } else {
                log.error("call hippo StartRender Job failure {}", result);
                startRenderResult.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo StartRender Job error {}", ex.getMessage());
            startRenderResult.setMessage("EX:" + ex.getMessage());
        }
        return startRenderResult;
    }

    /**
     * Sends upload progress and returns nothing. A failure at either layer, or an exception, is
     * only logged, so the caller cannot tell whether the platform took the update.
     */
    public void syncUploadProgress(SyncUploadProgressRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<SyncUploadProgressRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/groups/transmission";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.info("call hippo syncUploadProgress Job success {} ", request);

                } else {
                    log.error("call hippo syncUploadProgress Job failure {} ", sweater);

                }
            } else {
                log.error("call hippo syncUploadProgress Job failure {}", result);

            }
        } catch (Exception ex) {
            log.error("call hippo syncUploadProgress Job error {}", ex.getMessage());

        }

    }

    /**
     * PUTs to the same jobs path that createResolveJob POSTs to, and sends appname "desk" where
     * the neighbouring calls send "xneo-desk". Like syncUploadProgress, it reports outcomes only
     * through the log.
     */
    public void analysisResult(AnalysisResultJobRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "desk");
            if (GlobalConfig.isOversea()) headers.set("X-SITE", "1");
            HttpEntity<AnalysisResultJobRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/jobs";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.error("call hippo analysisResult Job success {} ", request);

                } else {
                    log.error("call hippo analysisResult Job failure {} ", sweater);

                }
            } else {
                log.error("call hippo analysisResult Job failure {}", result);

            }
        } catch (Exception ex) {
            log.error("call hippo analysisResult Job error {}", ex.getMessage());

        }
    }

    public void addOperationRecord(CreateOperationRequest request) {
        try {
            // Unlike the other calls, the headers come from ApiHelper. The appname then depends on
            // the user id's length, and a null user id throws inside this try and is only logged.
            HttpHeaders headers = ApiHelper.defaultHeaders();

            HttpEntity<CreateOperationRequest> entity = new HttpEntity<>(request, headers);
            String url = "/renderhippo/c_missions/operation";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<>() {
            };

            // Posts the operation record. The outcome at each layer goes only to the log, and the
            // caller gets no result.
            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.error("call hippo add operation record success {} ", request);

                } else {
                    log.error("call hippo add operation record failure {} ", sweater);

                }
            } else {
                log.error("call hippo add operation record failure {}", result);

            }
        } catch (Exception ex) {
            log.error("call hippo add operation record error {}", ex.getMessage());

        }


    }
}
