package com.fenvitor.infra.api.transporter.supports;

import java.util.List;

import lombok.Data;

/**
 * Announces an upload before it starts: totals plus the file count per size range.
 */
@Data
public class ResourcePlanRequest {
    private String order;
    private Integer type;
    private Integer totalCount;
    private Long totalSize;
    private List<PlanPart> parts;

    public String url(String endpoint) {
        return String.format("%s/resource/plan", endpoint);
    }

    @Data
    public static class PlanPart {
        private String range;
        private Integer count;
    }
}
