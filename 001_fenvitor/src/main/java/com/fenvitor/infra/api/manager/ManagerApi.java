/*
 * Fetches the transporter list from the manager service over HTTP, authenticating with a JWT
 * header. The constructor builds a REST client rooted at the given address and a retry template,
 * and transporterInformation runs each request attempt inside that template so failures are
 * retried rather than returned to the caller.
 */
package com.fenvitor.infra.api.manager;

import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.model.Result;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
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
import org.springframework.web.client.RestTemplate;

@Slf4j
public class ManagerApi {

    private RestTemplate restTemplate;
    private RetryTemplate retryTemplate;

    public ManagerApi(String address) {
        restTemplate = new RestTemplateBuilder()
                .rootUri(address)
                .setConnectTimeout(Duration.ofSeconds(1))
                .setReadTimeout(Duration.ofSeconds(5))
                .build();

        retryTemplate = new RetryTemplate();
        // A retry cap of Integer.MAX_VALUE means a failing call keeps retrying practically
        // forever, so the caller blocks until the manager answers successfully.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        // The default fixed back-off waits one second between attempts; with the 1 s connect and 5
        // s read timeouts, each failed round takes at most about 7 s.
        retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    }

    public List<TransporterInformation> transporterInformation(String JWTToken) {
        log.info("obtain TransporterInformation from manager");
        List<TransporterInformation> list =  retryTemplate.execute((RetryContext ctx) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-JWT-TOKEN", JWTToken);
                HttpEntity<String> entity = new HttpEntity<>(headers);
                ParameterizedTypeReference<Result<List<TransporterInformation>>> type = new ParameterizedTypeReference<Result<List<TransporterInformation>>>() {
                };
                ResponseEntity<Result<List<TransporterInformation>>> response = restTemplate.exchange("/manager/transport/front?businessClass=1", HttpMethod.GET, entity, type);
                Result<List<TransporterInformation>> result = response.getBody();
                // A body reporting failure is turned into an exception so the retry template tries
                // again; a missing body also fails at this check and is retried the same way.
                if (!result.isSuccess()) {
                    throw new RuntimeException(result.getMessage());
                }
                return result.getData();
            } catch (Exception ex) {
                log.error("obtain TransporterInformation from manager error {}", ex.getMessage());

                if (ex instanceof RuntimeException) {
                    throw ex;
                }
                throw new RuntimeException(ex);
            }
        });
        log.info("obtain TransporterInformation from manager list:{}", list);
        return list;
    }
}
