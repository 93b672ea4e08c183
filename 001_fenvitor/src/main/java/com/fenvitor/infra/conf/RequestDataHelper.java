/*
 * Holds a per-thread map of request data keyed by logical table name, so later code on the same
 * thread can read the suffix stored for a name. Each setter replaces the whole map rather than
 * merging into it, and remove() clears it, since a pooled thread otherwise keeps the map for its
 * next task.
 */
package com.fenvitor.infra.conf;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用ThreadLocal保存当前线程的请求数据
 *
 */
public class RequestDataHelper {

    private static final ThreadLocal<Map<String, Object>> REQUEST_DATA = new ThreadLocal<>();

    public static void setRequestData(Map<String, Object> requestData) {
        REQUEST_DATA.set(requestData);
    }

    public static void setRequestData(LogicTableNameEnum logicTableNameEnum, Object suffix) {
        Map<String, Object> requestData = new HashMap<>(2);
        requestData.put(logicTableNameEnum.getName(), suffix);
        REQUEST_DATA.set(requestData);
    }

    /**
     * If both enums are the same, only anotherSuffix is kept, because the second put uses the same
     * key.
     */
    public static void setRequestData(LogicTableNameEnum logicTableNameEnum, Object suffix,
                                      LogicTableNameEnum anotherLogicTableNameEnum, Object anotherSuffix) {
        Map<String, Object> requestData = new HashMap<>(4);
        requestData.put(logicTableNameEnum.getName(), suffix);
        requestData.put(anotherLogicTableNameEnum.getName(), anotherSuffix);
        REQUEST_DATA.set(requestData);
    }


    /**
     * Returns null when no map is set, when the map is empty, or when the key is absent; the cast
     * is unchecked, so a wrong T fails only where the caller uses the value.
     */
    public static <T> T getRequestData(String param) {
        Map<String, Object> dataMap = getRequestData();
        if (CollectionUtils.isNotEmpty(dataMap)) {
            return (T) dataMap.get(param);
        }
        return null;
    }

    public static Map<String, Object> getRequestData() {
        return REQUEST_DATA.get();
    }

    public static void remove() {
        REQUEST_DATA.remove();
    }

}
