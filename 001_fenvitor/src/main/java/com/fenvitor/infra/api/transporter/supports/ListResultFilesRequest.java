package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * Lists the result files under folder id; unset parameters are left out of the URL.
 */
@Data
public class ListResultFilesRequest {
    private Long id;
    private Long startId;
    private Integer count;
    private Integer type;
    private Integer preSignedUrl;

    public String url(String endpoint) {
        StringBuilder url = new StringBuilder(String.format("%s/result/file/sub-files?id=%d", endpoint, id));
        if (startId != null) url.append("&startId=").append(startId);
        if (count != null) url.append("&count=").append(count);
        if (type != null) url.append("&type=").append(type);
        if (preSignedUrl != null) url.append("&preSignedUrl=").append(preSignedUrl);
        return url.toString();
    }
}
