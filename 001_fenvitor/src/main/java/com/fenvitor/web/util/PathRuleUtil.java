/*
 * Turns a JSON-like flag string into a path rule: findActiveKeys collects, in order of appearance,
 * each key whose numeric value is 1, and getStringBuilder appends the placeholder fragment mapped
 * to each. Example: {"jobName":1,"taskName":0,"sceneName":1} gives [jobName, sceneName], then
 * \{1}\{5}.
 */
package com.fenvitor.web.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathRuleUtil {

    private static final Logger log = LoggerFactory.getLogger(PathRuleUtil.class);

    public static StringBuilder getStringBuilder(List<String> activeKeys) {
        // 映射关系表，定义键和对应的路径片段
        Map<String, String> keyToPathMap = new HashMap<>();
        // Each literal is a backslash then a numbered brace placeholder; unknown keys are logged
        // and skipped, repeated keys append their fragment again.
        keyToPathMap.put("jobName", "\\{1}");
        keyToPathMap.put("taskName", "\\{2}");
        keyToPathMap.put("submitDate", "\\{3}");
        keyToPathMap.put("orderNumber", "\\{4}");
        keyToPathMap.put("sceneName", "\\{5}");

        // 使用StringBuilder来构建路径
        StringBuilder ruleBuilder = new StringBuilder(64); // 预估一个初始容量

        // 遍历activeKeys来构建路径
        for (String key : activeKeys) {
            String path = keyToPathMap.get(key);
            if (path != null) {
                ruleBuilder.append(path);
            } else {
                // 使用ERROR级别记录未知的键
                log.error("Unknown key in pathRule: {}", key);
            }
        }

        return ruleBuilder;
    }


    public static List<String> findActiveKeys(String json) {
        List<String> keys = new ArrayList<>();
        // 匹配 "key":数字 形式，值为1的键视为启用
        Pattern pattern = Pattern.compile("\"(\\w+)\":(\\d+)");
        Matcher matcher = pattern.matcher(json);
        while (matcher.find()) {
            String key = matcher.group(1);
            int value = Integer.parseInt(matcher.group(2));
            if (value == 1) {
                keys.add(key);
            }
        }
        return keys;
    }


}
