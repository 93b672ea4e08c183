package com.fenvitor.transport.common.auth;

/**
 * Holds one credentials object that can be swapped at runtime.
 */
public interface CredentialsProvider {
    /**
     * Sets custom credentials for usage.
     * @param credentials to set
     */
    void  setCredentials(Credentials credentials);

    /** Gets the credentials. */
    Credentials getCredentials();
}
