/*
 * Opens a server-sent event stream for a user. It sends a CONNECTED event, registers the emitter
 * with the shared user registry under the request's user id, and removes it again when the stream
 * completes.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.utils.SseUserUtils;
import com.fenvitor.web.controller.model.SseRequest;

import jakarta.validation.Valid;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/util")
public class SseController {

    private static final Logger log = LoggerFactory.getLogger(SseController.class);
    @Autowired
    private SseUserUtils sseUserUtils;

    @GetMapping("/sse")
    public SseEmitter handleSse(@Valid SseRequest sseRequest) {
        // Long.MAX_VALUE as the timeout means the stream practically never times out and stays
        // open until it is completed or dropped.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);

        try {
            // Spring holds sends made before the emitter is returned and flushes them once the
            // response opens; the data carries epoch milliseconds.
            emitter.send(SseEmitter.event()
                    .name("CONNECTED")
                    .data("Server connected at " + System.currentTimeMillis()));
        } catch (IOException e) {
            // If the greeting cannot be sent, the stream is ended at once and returned
            // unregistered, so no completion hook is set.
            emitter.complete();
            return emitter;
        }

        log.info("SSE open for user: {}", sseRequest.getUserId());
        sseUserUtils.registerUser(sseRequest.getUserId(), emitter);


        // On completion the entry is removed by user id, which keeps the registry from holding
        // closed emitters.
        emitter.onCompletion(() -> {
            log.info("SSE closed for user: {}", sseRequest.getUserId());
            sseUserUtils.unregisterUser(sseRequest.getUserId());
        });

        return emitter;
    }
}
