/*
 * Request for the resource-file delete call: a list of FileMode entries, plus the delete URL built
 * from an endpoint.
 */
package com.fenvitor.infra.api.transporter.supports;

import com.fenvitor.transport.model.FileMode;

import java.util.List;

import lombok.Data;

@Data
public class DeleteResourceFileRequest {

    private List<FileMode> fileModeList;

    public String url(String endpoint) {
        return String.format("%s/resource/file/delete", endpoint);
    }
}
