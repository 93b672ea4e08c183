/*
 * Declares only shared string constants naming request sub-resources and parameters.
 */
package com.fenvitor.transport.internal.support;

public final class RequestParameters {
    public static final String SUBRESOURCE_UPLOADS   = "uploads";
    public static final String SUBRESOURCE_DELETE = "delete";

    public static final String ENCODING_TYPE = "encoding-type";

    public static final String SEQUENTIAL="sequential";
}
