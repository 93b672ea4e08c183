/*
 * Contract for a named credential whose token can be read and replaced.
 */
package com.fenvitor.transport.common.auth;

public interface Credentials {
    String getToken();
    void setToken(String token);
    String getName();

}
