package com.fenvitor.transport.common.comm.io;

/**
 * Implemented by objects that hold a resource which must be freed explicitly.
 */
public interface Releasable {

    /**
     * release the resource
     */
    void release();

}
