// Stand-in for SAL's user manager: the logged-in user from the host's session, admin rights from Crowd groups.
package com.atlassian.sal.api.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.stub.InMemoryCrowd;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The host's login keeps the user name in the session attribute {@link #SESSION_USER}. Users come from the
 * Crowd store; a user's key is the lower-case user name. A member of the system admin group (directly or
 * through nested groups) is a system admin and an admin; a member of the admin group is an admin.
 */
public class UserManager {

    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final InMemoryCrowd crowd;
    private final String adminGroup;
    private final String systemAdminGroup;

    public UserManager(final InMemoryCrowd crowd, final String adminGroup, final String systemAdminGroup) {
        this.crowd = crowd;
        this.adminGroup = adminGroup;
        this.systemAdminGroup = systemAdminGroup;
    }

    @Nullable
    public UserProfile getRemoteUser(final HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        final Object username = session == null ? null : session.getAttribute(SESSION_USER);
        return username == null ? null : getUserProfile(username.toString());
    }

    @Nullable
    public UserProfile getUserProfile(@Nullable final String username) {
        final User user = username == null ? null : crowd.getUser(username);
        // The key is the lower-case name here; Jira user keys can differ from names.
        return user == null ? null : new UserProfile(new UserKey(user.getName().toLowerCase(Locale.ROOT)), user.getName());
    }

    public boolean isAdmin(@Nullable final UserKey userKey) {
        return isSystemAdmin(userKey) || isMember(userKey, adminGroup);
    }

    public boolean isSystemAdmin(@Nullable final UserKey userKey) {
        return isMember(userKey, systemAdminGroup);
    }

    private boolean isMember(@Nullable final UserKey userKey, final String group) {
        return userKey != null && crowd.isUserMemberOfGroup(userKey.getStringValue(), group);
    }
}
