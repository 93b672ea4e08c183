/*
 * A Spring component; each run makes one userAlive call through the injected XneoConsoleApi and
 * does no error handling of its own.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;

import jakarta.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class KeepAliveProcessor implements Runnable {
    @Resource
    private XneoConsoleApi xneoConsoleApi;
    @Override
    public void run() {
        xneoConsoleApi.userAlive();
    }
}
