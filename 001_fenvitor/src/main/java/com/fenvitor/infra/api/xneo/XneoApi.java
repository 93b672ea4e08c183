/*
 * Wraps HTTP calls to a local xneo process for three jobs: fetching a per-user token, pushing task
 * progress and reading a directory rule for a task. Every call uses one RestTemplate with a
 * one-second connect timeout and a five-second read timeout. The token and rule lookups share one
 * RetryTemplate, which retries every exception after a fixed pause. Progress updates make a single
 * attempt and report failure by returning false. When GlobalConfig.isPartner is set, progress
 * calls return true without sending anything.
 */
package com.fenvitor.infra.api.xneo;

import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.conf.GlobalConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
public class XneoApi {
    private static final Logger log = LoggerFactory.getLogger(XneoApi.class);
    private RestTemplate restTemplate;

    /**
     * Used by token and getDirRule only; configured in the constructor.
     */
    private RetryTemplate retryTemplate;

    public XneoApi(RestTemplateBuilder builder, @Value("${xneo.address:http://127.0.0.1:46162}") String address) {
        this.restTemplate = builder.rootUri(address)
                .setConnectTimeout(Duration.ofSeconds(1))
                .setReadTimeout(Duration.ofSeconds(5))
                .build();
        this.retryTemplate = new RetryTemplate();
        // The single-argument SimpleRetryPolicy retries on any Exception, and with
        // Integer.MAX_VALUE attempts a lookup keeps trying until the local process answers, so the
        // caller waits for as long as that takes.
        this.retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        // No period is set, so the FixedBackOffPolicy default of one second applies between
        // attempts.
        this.retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    }

    /**
     * Returns the raw body of GET /userToken, sent with a userId header; the body is not parsed,
     * so an empty or null body is returned as is.
     */
    public String token(final String userId) {
        log.info("obtain x-auth-token from xneo.exe");
        String token = this.retryTemplate.execute((RetryContext context) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("userId", userId);
                HttpEntity<String> entity = new HttpEntity<>(headers);

                ResponseEntity<String> response = this.restTemplate.exchange("/userToken", HttpMethod.GET, entity, String.class);

                return response.getBody();
            } catch (Exception ex) {
                log.error("obtain x-auth-token from xneo.exe error {}", ex.getMessage());

                // Checked exceptions are wrapped so that the lambda can throw them; either way the
                // retry policy sees the exception and starts another attempt.
                if (ex instanceof RuntimeException) {
                    throw ex;
                }

                throw new RuntimeException(ex);
            }
        });

        log.info("obtain x-auth-token from xneo.exe success");

        return token;
    }

    /**
     * Short form for progress without speed or upload size; those keys are then left out of the
     * body instead of being sent as null.
     */
    public boolean updateProgress(final String userId, final String id, final Integer state, final int completeNumber, final int totalNumber) {
        if (GlobalConfig.isPartner) {
            return true;
        }

        return updateProgress(userId, id, state, completeNumber, totalNumber, null, null);
    }

    /**
     * Sends PUT /resolve with the progress as a JSON map and returns true only for a 2xx status.
     * Any exception, including an error status raised by RestTemplate, is logged and becomes
     * false.
     */
    public boolean updateProgress(final String userId, final String id, final Integer state, final int completeNumber, final int totalNumber, final Long speed, final Long uploadSize) {
        if (GlobalConfig.isPartner) {
            return true;
        }

        log.info("update progress");
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("userId", userId);
            Map<String, Object> body = new HashMap<>();
            body.put("id", id);
            body.put("state", state);
            body.put("completeNumber", completeNumber);
            body.put("totalNumber", totalNumber);
            // Optional values are added only when present: with speed null and uploadSize 2048,
            // the body holds id, state, completeNumber, totalNumber and uploadSize.
            if (speed != null) {
                body.put("speed", speed);
            }
            if (uploadSize != null) {
                body.put("uploadSize", uploadSize);
            }

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);

            ResponseEntity<String> exchange = this.restTemplate.exchange("/resolve", HttpMethod.PUT, entity, String.class);

            return exchange.getStatusCode().is2xxSuccessful();
        } catch (Exception ex) {
            log.error("call xneo.exe update progress error {}", ex.getMessage());

            return false;
        }
    }

    /**
     * Reads the directory rule for a task and software type, using GlobalConfig.currentUserId for
     * the userId header. The reply is unwrapped from ResultCoat and then from ResultSweater.
     */
    public String getDirRule(final String taskId, final Integer softwareType) {
        log.info("get rule from xneo.exe");
        String rule = this.retryTemplate.execute((RetryContext context) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("userId", GlobalConfig.currentUserId);
                HttpEntity<String> entity = new HttpEntity<>(headers);

                ParameterizedTypeReference<ResultCoat<String>> type = new ParameterizedTypeReference<>() {
                };
                // Both values are appended to the query as plain text, so a null softwareType is
                // sent as the word null.
                ResponseEntity<ResultCoat<String>> response = this.restTemplate.exchange("/config/common/dirRule?taskId=" + taskId + "&softwareType=" + softwareType, HttpMethod.GET, entity, type);
                ResultCoat<String> result = response.getBody();
                log.info("get rule from xneo.exe success result:{}", result);
                ResultSweater<String> sweater = result.getData();
                log.info("get rule from xneo.exe success sweater:{}", sweater);
                // A reply that arrives but reports failure gives an empty string and ends the
                // retry loop. Only exceptions start another attempt, including a
                // NullPointerException from a null body or null data.
                if (!sweater.isSuccess()) {
                    return "";
                }

                return sweater.getData();
            } catch (Exception ex) {
                log.error("get rule from xneo.exe error {}", ex.getMessage());

                if (ex instanceof RuntimeException) {
                    throw ex;
                }

                throw new RuntimeException(ex);
            }
        });

        log.info("get rule from xneo.exe success rule:{}", rule);

        return rule;
    }
}
