package com.google.android.gms.games;

/**
 * STAND-IN for Play Games Services v2 AuthenticationResult.
 */
public class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
