/*
 * Builds the sub-files URL from id and adds assetRoot, as given, only when it is set; a null id is
 * formatted as the text null.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class SubFilesRequest {

    private Integer id;
    private String assetRoot;

    public String url(String endpoint) {
        if (assetRoot == null) {
            return String.format("%s/resource/file/sub-files?id=%d", endpoint, id);
        } else {
            return String.format("%s/resource/file/sub-files?id=%d&assetRoot=%s", endpoint, id, assetRoot);
        }
    }
}
