/*
 * Supplies the shared auth token, reading the static field again on each call.
 */
package com.fenvitor.infra.api;

import com.fenvitor.infra.constant.StaticObjects;

import java.util.function.Supplier;

public class AuthTokenProvider implements Supplier<String> {
    @Override
    public String get() {
        return StaticObjects.authToken;
    }
}
