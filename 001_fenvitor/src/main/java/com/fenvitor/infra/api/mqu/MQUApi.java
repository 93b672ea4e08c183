/*
 * Polls a message queue endpoint for directional messages and acknowledges them by id. Both calls
 * hit the same URL with default headers and unwrap a two-level envelope, an outer ResultCoat and
 * an inner ResultSweater, each with its own success flag. queryMessages returns null on any
 * failure, whereas ack loops until the acknowledgement succeeds, so callers fetch with the first
 * and confirm each handled message with the second.
 */
package com.fenvitor.infra.api.mqu;

import com.fenvitor.infra.api.ApiHelper;
import com.fenvitor.infra.api.mqu.supports.Message;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.utils.BlockUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class MQUApi {

    private final static Logger log = LoggerFactory.getLogger(MQUApi.class);
    private RestTemplate restTemplate;

    /**
     * Shared by fetch and ack; ack appends an id parameter with "&", which only works because this
     * base already carries a query string.
     */
    static String URL = "/rendermqu/messages?product=1&event=directional";

    /**
     * The root address comes from platform.address, falling back to the gateway default when the
     * property is unset; the 60 s read timeout gives a fetch up to a minute to return.
     */
    public MQUApi(RestTemplateBuilder builder,
                  @Value("${platform.address:https://gw.platform.example}") String address) {
        restTemplate = builder
                .rootUri(address)
                .setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(60))
                .build();
    }

    /**
     * Returns null for a non-2xx status, an outer or inner failure flag, or any exception, so a
     * null result alone does not tell the caller which of these happened.
     */
    public List<Message> queryMessages() {
        try {
            HttpHeaders headers = ApiHelper.defaultHeaders();

            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(null, headers);
            ParameterizedTypeReference<ResultCoat<List<Message>>> type = new ParameterizedTypeReference<ResultCoat<List<Message>>>() {
            };
            ResponseEntity<ResultCoat<List<Message>>> response = restTemplate.exchange(URL, HttpMethod.GET, requestEntity, type);
            HttpStatusCode statusCode = response.getStatusCode();
            if (statusCode == null || (!statusCode.is2xxSuccessful())) {
                return null;
            }
            ResultCoat<List<Message>> result = response.getBody();
            if (!result.isSuccess()) {
                log.error("call MQU get messages error {}", result.getMessage());
                return null;
            }
            // The inner envelope has its own success flag and message, checked only after the
            // outer one passes.
            ResultSweater<List<Message>> sweater = result.getData();
            if (!sweater.isSuccess()) {
                log.error("call MQU get messages error {}", sweater.getMsg());
                return null;
            }
            return sweater.getData();
        } catch (Exception ex) {
            log.error("call MQU get messages error", ex);
        }
        return null;
    }

    /**
     * Blocks the calling thread until the acknowledgement for this id succeeds; a failure from
     * either envelope or an exception is logged and retried, never thrown.
     */
    public void ack(Long id) {
        log.info("ack {}", id);
        // retries every 30 seconds until the acknowledgement succeeds
        while (true) {
            try {
                HttpHeaders headers = ApiHelper.defaultHeaders();

                HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(null, headers);
                ParameterizedTypeReference<ResultCoat<List<Message>>> type = new ParameterizedTypeReference<ResultCoat<List<Message>>>() {
                };
                // PUT to the shared endpoint with the id appended, so id 42 gives a URL ending in
                // &event=directional&id=42.
                ResponseEntity<ResultCoat<List<Message>>> response = restTemplate.exchange(URL + "&id=" + id, HttpMethod.PUT, requestEntity, type);
                ResultCoat<List<Message>> result = response.getBody();
                if (result.isSuccess()) {
                    ResultSweater<List<Message>> sweater = result.getData();
                    if (sweater.isSuccess()) {
                        log.info("ack success {}", id);
                        break;
                    }
                    log.error("call MQU ack messages error {}", sweater.getMsg());
                } else {
                    log.error("call MQU ack messages error {}", result.getMessage());
                }
            } catch (Exception ex) {
                log.error("call MQU get messages error", ex);
            }
            BlockUtils.sleep(30000);
        }
    }
}
