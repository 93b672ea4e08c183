/*
 * Result that holds a file's content stream and metadata, and is closeable so that it can be used
 * in try-with-resources.
 */
package com.fenvitor.transport.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class FileObject extends GenericResult implements Closeable {

    private InputStream objectContent;
    private ObjectMetadata objectMetadata;

    @Override
    public void close() throws IOException {
        // Without content, close does nothing.
        if (this.objectContent != null) {
            this.objectContent.close();
        }
    }

    /**
     * Aborts the response field inherited from GenericResult instead of closing the content
     * stream.
     */
    public void forcedClose() throws IOException {
        response.abort();
    }

}
