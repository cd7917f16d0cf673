/*
 * Wraps DirectoryManager.findUserByName for one directory id and turns its checked exceptions into
 * a null result. Callers walking several directories can then keep going.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads a user from one directory; a directory that cannot be read is logged and counts as not holding the user.
 */
@Component
public class RemoteDirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(RemoteDirectoryAdapter.class);

    @Nullable
    public User findUser(@Nonnull final DirectoryManager directoryManager, @Nonnull final Directory directory, @Nonnull final String username) {
        try {
            return directoryManager.findUserByName(directory.getId(), username);
        } catch (final UserNotFoundException e) {
            return null;
        } catch (final DirectoryNotFoundException | OperationFailedException e) {
            logger.warn("Could not read user {} from directory {}: {}", username, directory.getName(), e.getMessage());
            return null;
        }
    }
}
