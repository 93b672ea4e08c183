/*
 * Stat request that reuses FileMode's id and type as the query values of the stat URL.
 */
package com.fenvitor.infra.api.transporter.supports;

import com.fenvitor.transport.model.FileMode;

import lombok.Data;

@Data
public class StatResourceFileRequest extends FileMode {
    public String url(String endpoint) {
        return String.format("%s/resource/file/stat?id=%s&type=%s", endpoint, getId(), getType());
    }
}
