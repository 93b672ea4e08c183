/*
 * Runnable that calls the resolve task manager's resolve once on the thread running it;
 * ProcessorHolder.startResolve submits it to the single-thread resolve pool.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.web.manager.IResolveTaskManager;

import lombok.extern.slf4j.Slf4j;

/**
 * 解析器
 */
@Slf4j
public class ResolveProcessor implements Runnable {

    private final IResolveTaskManager resolveTaskManager;

    public ResolveProcessor(IResolveTaskManager resolveTaskManager) {
        this.resolveTaskManager=resolveTaskManager;
    }

    @Override
    public void run(){
        resolveTaskManager.resolve();
    }

}
