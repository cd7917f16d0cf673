// Stand-in for Crowd's internal directory: the RemoteDirectory that writes into the in-memory store.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;

public class InternalDirectory implements RemoteDirectory {

    private final InMemoryCrowd crowd;
    private final long directoryId;

    public InternalDirectory(final InMemoryCrowd crowd, final long directoryId) {
        this.crowd = crowd;
        this.directoryId = directoryId;
    }

    /**
     * The credential is ignored here, unlike Crowd's internal directory, which stores the user's
     * encoded password with the user.
     */
    @Override
    public UserWithAttributes addUser(final UserTemplateWithAttributes user, final PasswordCredential credential)
            throws InvalidUserException, OperationFailedException {
        try {
            return crowd.addUserToDirectory(directoryId, user);
        } catch (DirectoryNotFoundException e) {
            throw new OperationFailedException(e.getMessage());
        }
    }
}
