// Stand-in for the host's Crowd API: the implementation behind one directory, without permission checks.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;

public interface RemoteDirectory {

    UserWithAttributes addUser(UserTemplateWithAttributes user, PasswordCredential credential)
            throws InvalidUserException, OperationFailedException;
}
