// Stand-in for the host's Crowd API: a password.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {

    public static final PasswordCredential NONE = new PasswordCredential(null);

    /**
     * This stub ignores the password, while Crowd's class keeps it.
     */
    public PasswordCredential(final String credential) {
    }
}
