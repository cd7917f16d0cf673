// Stand-in for Confluence's thread-local current user: who the current thread acts as.
package com.atlassian.confluence.user;

import javax.annotation.Nullable;

public final class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> CURRENT = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    @Nullable
    public static ConfluenceUser get() {
        return CURRENT.get();
    }

    /** Acts as the user until the returned reset is closed, which restores the previous user. */
    public static Reset asUser(final ConfluenceUser user) {
        final ConfluenceUser previous = CURRENT.get();
        CURRENT.set(user);
        return () -> CURRENT.set(previous);
    }

    public interface Reset extends AutoCloseable {
        @Override
        void close();
    }
}
