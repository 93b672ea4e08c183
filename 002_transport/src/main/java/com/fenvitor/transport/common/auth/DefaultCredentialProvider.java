package com.fenvitor.transport.common.auth;

/**
 * Default credentials provider, provides custom credentials for usage.
 */
public class DefaultCredentialProvider implements CredentialsProvider {
    /**
     * Volatile, so the unsynchronized getter sees the latest value from setCredentials.
     */
    private volatile Credentials credentials;

    /**
     * Uses custom credentials for requests.
     * @param credentials custom credentials to use.
     */
    public DefaultCredentialProvider(Credentials credentials) {
        // Going through the setter rejects null already at construction.
        this.setCredentials(credentials);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void setCredentials(Credentials credentials) {
        if (credentials == null) {
            throw new InvalidCredentialsException("credentials should not be null.");
        }
        this.credentials = credentials;
    }

    /** {@inheritDoc} */
    @Override
    public Credentials getCredentials() {
        // The setter never stores null, so this only guards against it defensively.
        if (this.credentials == null) {
            throw new InvalidCredentialsException("Invalid credentials");
        }
        return this.credentials;
    }
}
