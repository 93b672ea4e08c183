package com.fenvitor.infra.utils;

import java.util.UUID;

public class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * A random UUID as 32 lower-case hex digits without dashes.
     */
    public static String create() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
