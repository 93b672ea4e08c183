/*
 * Keeps one IdentityInformation per user id and returns the one for the user id set most recently,
 * creating and storing an empty one on first request.
 */
package com.fenvitor.infra.api.support;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 存放当前认证身份的保持类
 * 使用@Component注解，由spring容器创建单例对象
 */

@Component
public class IdentityInformationHolder {
    private static final Logger log = LoggerFactory.getLogger(IdentityInformationHolder.class);
    /**
     * Volatile, so an id set on one thread is seen by a later obtain on another thread.
     */
    private volatile String currentUserId;
    private final Map<String, IdentityInformation> identityInformationMap = new HashMap<>();

    public IdentityInformation obtain() {
        // Before any user id is set, the lookup and store use a null key, which HashMap permits.
        IdentityInformation identityInformation = identityInformationMap.get(currentUserId);
        if (identityInformation == null) {
            identityInformation = new IdentityInformation();
            identityInformationMap.put(currentUserId, identityInformation);
        }
        return identityInformation;
    }

    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
        log.info("setCurrentUserId: {}", userId);
    }
}
