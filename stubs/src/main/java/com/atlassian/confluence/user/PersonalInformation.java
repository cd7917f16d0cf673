// Stand-in for Confluence's personal information: the content entity that holds a user's profile content.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

public class PersonalInformation extends ContentEntityObject {

    private final UserKey userKey;

    PersonalInformation(final long id, final UserKey userKey) {
        super(id);
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
