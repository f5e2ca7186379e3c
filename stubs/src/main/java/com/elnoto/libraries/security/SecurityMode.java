// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.security;

/**
 * Security flags of an RA (persisted as bits).
 */
public class SecurityMode {

    private boolean secureSockets;
    private boolean mutualAuth;

    /** A new mode with every flag off (plain http). */
    public static SecurityMode getUnsecured() {
        return new SecurityMode();
    }

    public void setSecureSockets(boolean secureSockets) {
        this.secureSockets = secureSockets;
    }

    public boolean isSecureSockets() {
        return secureSockets;
    }

    public void setMutualAuth(boolean mutualAuth) {
        this.mutualAuth = mutualAuth;
    }

    public boolean isMutualAuth() {
        return mutualAuth;
    }
}
