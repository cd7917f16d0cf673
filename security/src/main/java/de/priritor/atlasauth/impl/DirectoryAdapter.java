package de.priritor.atlasauth.impl;

import com.atlassian.crowd.model.user.User;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The host's user directories as the login sees them.
 */
public interface DirectoryAdapter {

    /**
     * @return the user as the first active directory holding the name has him (active or not), or null
     */
    @Nullable
    User findUser(@Nonnull String username);

    /**
     * The Confluence implementation leaves this empty.
     */
    void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username);
}
