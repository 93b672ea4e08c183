/*
 * Static helpers shared by the transport code. They provide a keyed bundle of fixed error texts,
 * copy response-header overrides into query parameters, and close a response without letting an
 * IOException escape. The class holds no state and cannot be instantiated.
 */
package com.fenvitor.transport.internal.support;

import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.model.ResponseHeaderOverrides;

import java.io.IOException;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportUtils {
    private static final Logger log = LoggerFactory.getLogger(TransportUtils.class);

    /**
     * The texts are looked up by key, for example getString("PartNumberOutOfRange"). A key that is
     * not listed makes ResourceBundle throw MissingResourceException.
     */
    public static final ResourceBundle COMMON_RESOURCE_MANAGER = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][]{
                    {"MustSetContentStream", "The content stream of the part must be set."},
                    {"PartNumberOutOfRange", "The part number must be between 1 and 10000."},
            };
        }
    };

    private TransportUtils() {
    }

    /**
     * Adds the overrides that are set as response-content-type / response-content-disposition.
     */
    public static void populateResponseHeaderParameters(Map<String, String> params,
                                                        ResponseHeaderOverrides responseHeaders) {
        // Null overrides leave params unchanged. Each parameter is written only when its value is
        // non-null, so existing entries under those names survive otherwise.
        if (responseHeaders == null) {
            return;
        }
        if (responseHeaders.getContentType() != null) {
            params.put("response-content-type", responseHeaders.getContentType());
        }
        if (responseHeaders.getContentDisposition() != null) {
            params.put("response-content-disposition", responseHeaders.getContentDisposition());
        }
    }

    public static void safeCloseResponse(ResponseMessage response) {
        if (response == null) {
            return;
        }
        // Only an IOException is caught and logged as a warning. Runtime exceptions from close()
        // still propagate.
        try {
            response.close();
        } catch (IOException e) {
            log.warn("close response failed", e);
        }
    }
}
