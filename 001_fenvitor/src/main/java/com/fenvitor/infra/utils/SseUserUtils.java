/*
 * Keeps one process-wide map from user id to that user's server-sent-event emitter. The Spring
 * bean registers and removes connections, and any code can look one up through the static getter.
 */
package com.fenvitor.infra.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class SseUserUtils {

    /**
     * 用于存储用户连接的Map<用户id,对应的SseEmitter>
     */
    private static final Map<String, SseEmitter> USERS = new ConcurrentHashMap<>();

    /**
     * 根据用户id查询对应的SseEmitter
     *
     * @param userId 用户id
     * @return 用户对应的SseEmitter，不存在时为null
     */
    public static SseEmitter getUser(String userId) {
        return USERS.get(userId);
    }

    /**
     * 把连接对象缓存到Map中，以userId为key，SseEmitter为value
     *
     * @param userId 用户id
     * @param sseEmitter 当前用户对应的sseEmitter对象
     */
    public void registerUser(String userId, SseEmitter sseEmitter) {
        // A second registration for the same id replaces the earlier emitter.
        USERS.put(userId, sseEmitter);
    }

    /**
     * 移除用户对应的连接对象
     *
     * @param userId 用户id
     */
    public void unregisterUser(String userId) {
        USERS.remove(userId);
    }
}
