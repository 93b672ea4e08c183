/*
 * Keeps per-thread message arguments so an exception handler can pass them to a later message
 * lookup on the same thread.
 */
package com.fenvitor.infra.conf;

import org.springframework.core.NamedThreadLocal;

public class MessageArgsHolder {

    private static final ThreadLocal<Object[]> MESSAGE_ARGS_HOLDER = new NamedThreadLocal<>("MessageArgs");

    private MessageArgsHolder() {
    }

    public static Object[] getMessageArgs() {
        return MESSAGE_ARGS_HOLDER.get();
    }

    public static void setMessageArgs(Object[] args) {
        MESSAGE_ARGS_HOLDER.set(args);
    }

    /**
     * Call after each use, since pooled threads otherwise keep stale arguments.
     */
    public static void remove() {
        MESSAGE_ARGS_HOLDER.remove();
    }

}
