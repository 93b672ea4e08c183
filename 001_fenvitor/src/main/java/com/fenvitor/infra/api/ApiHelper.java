/*
 * Builds a request header set from shared static state: the auth token, an appname chosen from the
 * user id, and a site flag in overseas mode.
 */
package com.fenvitor.infra.api;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

import org.springframework.http.HttpHeaders;

public class ApiHelper {
    private ApiHelper() {
    }

    public static HttpHeaders defaultHeaders(){
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
        // A 32-character user id gives "desk" and any other length "desk_xneo". A null user id
        // throws here.
        headers.set("appname", GlobalConfig.currentUserId.length()==32?"desk":"desk_xneo");
        if(GlobalConfig.isOversea()) headers.set("X-SITE", "1");
        return headers;
    }
}
