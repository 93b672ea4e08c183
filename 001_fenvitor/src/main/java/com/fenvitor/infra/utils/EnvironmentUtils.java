/*
 * Parses one "KEY=VALUE" string and merges it into an environment map. The text is split at the
 * first '=' only, both sides are trimmed, and input that is blank or has no '=' is ignored.
 */
package com.fenvitor.infra.utils;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    public static void addEnvironment(final Map<String, String> environment, String envVar, int policy) {
        if (StringUtils.isBlank(envVar)) return;
        envVar = envVar.trim();
        String[] envVarArray = envVar.split("=", 2);
        if (envVarArray.length == 2) {
            String key = envVarArray[0].trim();
            String val = envVarArray[1].trim();
            addEnvironment(environment, key, val, policy);
        }
    }

    // policy 1: 覆盖已有值, 2: 追加到已有值之后
    private static void addEnvironment(final Map<String, String> environment, String key, String val, int policy) {
        // With a policy other than 1 or 2, an existing value is kept. A new key is added under any
        // policy.
        if (environment.containsKey(key)) {
            if (policy == 1) {
                environment.put(key, val);
            } else if (policy == 2) {
                String value = environment.get(key);
                // With value "a;b", adding "c" gives "a;b;c", while adding "b" changes nothing
                // because it is already one of the ';' parts.
                if (!Arrays.asList(value.split(";")).contains(val)) {
                    environment.put(key, value + ";" + val);
                }
            }
        } else {
            environment.put(key, val);
        }
    }
}
