/*
 * Static holders that let code outside Spring reach shared beans. StartupConfig.run() assigns
 * every field here except authToken and objectMapper, so the assigned ones stay null until it
 * runs.
 */
package com.fenvitor.infra.constant;

import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.conf.JacksonConfig;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.IDownloadManager;
import com.fasterxml.jackson.databind.ObjectMapper;

public class StaticObjects {

    public static TransporterSelector transporterSelector;

    public static String authToken;

    public static XneoApi xneoApi;

    public static HippoApi hippoApi;

    public static IdentityInformationHolder identityInformationHolder;

    public static TransporterApi transporterApi;

    public static XneoConsoleApi xneoConsoleApi;

    /**
     * Built by calling JacksonConfig directly rather than from the context, so it is available
     * before startup runs.
     */
    public static ObjectMapper objectMapper = new JacksonConfig().objectMapper();

    public static IDownloadManager iDownloadManager;
}
