/*
 * Wraps the AuthenticationResult of one request's ALB login. The filter unwraps it and switches on
 * its outcome. The Reason enum is the type of the constructor's second argument.
 */
package de.priritor.albauth;

import de.priritor.atlasauth.api.AuthenticationResult;

/**
 * The result of the ALB login of one request.
 */
public class AlbAuthenticationResult {

    public enum Reason {
        NONAUTHURL,
        USER_PRESENT,
        INVALIDIP,
        OTHER
    }

    private final AuthenticationResult authenticationResult;

    public AlbAuthenticationResult(final AuthenticationResult authenticationResult, final Reason reason) {
        this.authenticationResult = authenticationResult;
    }

    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }
}
