/*
 * Runs upload processors on a dedicated "Aspera" pool after tagging them with the ASPERA transmit
 * engine. The pool starts at 3 threads, queues extra work without a bound, and can be resized to
 * between 1 and 5 threads.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.transport.model.TransmitEngine;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsperaUploadProcessor {

    public static DefaultThreadPoolExecutor executor = new DefaultThreadPoolExecutor(3, 3,
        30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        new NamedThreadFactory("Aspera"));

    public static void execute(NetDiskUploadProcessor processor){
        processor.setTransmitEngine(TransmitEngine.ASPERA);
        executor.execute(processor);
    }

    public static void execute(UploadProcessor processor){
        processor.setTransmitEngine(TransmitEngine.ASPERA);
        executor.execute(processor);
    }

    /**
     * Clamps the size to 1..5 and orders the two setters so core never exceeds max. For example,
     * resize(8) becomes 5 from 3: max is raised first, then core. Shrinking lowers core first,
     * then max.
     */
    public static void resize(int size){
        if(size >= 5){
            size = 5;
        } else if(size <= 0){
            size = 1;
        }
        int currentSize = executor.getMaximumPoolSize();
        if(currentSize > size && size > 0){
            executor.setCorePoolSize(size);
            executor.setMaximumPoolSize(size);
        } else if(currentSize < size){
            executor.setMaximumPoolSize(size);
            executor.setCorePoolSize(size);
        }
    }

}
