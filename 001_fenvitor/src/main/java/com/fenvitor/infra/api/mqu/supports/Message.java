package com.fenvitor.infra.api.mqu.supports;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * One queued message; id is what gets acked. The body arrives as JSON text (or as an object).
 */
@Data
public class Message {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Long id;
    private JsonMessage message;

    @JsonSetter("message")
    public void setMessage(JsonNode node) throws JsonProcessingException {
        if (node != null && node.isTextual()) {
            node = MAPPER.readTree(node.asText());
        }
        this.message = node == null || node.isNull() ? null : MAPPER.treeToValue(node, JsonMessage.class);
    }

    /**
     * type OUTPUT_RESULT announces result files of job group id (sub job subId); every other
     * property is kept so the body can be passed on unchanged.
     */
    @Data
    public static class JsonMessage {
        private String type;
        private Long id;
        private Long subId;
        private Integer isKey;
        private Map<String, Object> other = new LinkedHashMap<>();

        @JsonAnySetter
        public void put(String key, Object value) {
            other.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getOther() {
            return other;
        }
    }
}
