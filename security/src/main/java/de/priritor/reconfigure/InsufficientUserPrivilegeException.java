package de.priritor.reconfigure;

/**
 * The current user may not do what was asked; {@link #isLoggedIn()} tells whether anyone is logged in at all.
 */
public class InsufficientUserPrivilegeException extends Exception {

    /**
     * False means no one is logged in, and the mapper answers 401; true gives 403.
     */
    private final boolean loggedIn;

    public InsufficientUserPrivilegeException(final String message, final boolean loggedIn) {
        super(message);
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
