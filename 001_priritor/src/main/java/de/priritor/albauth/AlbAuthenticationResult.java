package de.priritor.albauth;

import de.priritor.atlasauth.api.AuthenticationResult;

/**
 * The result of the ALB login of one request, with the reason when the request was passed over.
 */
public class AlbAuthenticationResult {

    public enum Reason {
        NONAUTHURL,
        USER_PRESENT,
        INVALIDIP,
        OTHER
    }

    private final AuthenticationResult authenticationResult;
    private final Reason reason;

    public AlbAuthenticationResult(final AuthenticationResult authenticationResult, final Reason reason) {
        this.authenticationResult = authenticationResult;
        this.reason = reason;
    }

    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    public Reason getReason() {
        return reason;
    }
}
