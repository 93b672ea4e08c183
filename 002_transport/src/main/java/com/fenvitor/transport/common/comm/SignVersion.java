/*
 * Enumerates three signature versions: V1, V2 and V4.
 */
package com.fenvitor.transport.common.comm;

public enum SignVersion {
    V1,
    V2,
    V4;

    SignVersion() {
    }
}
