// Stand-in for Confluence's personal information: the content entity that holds a user's profile content.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {

    PersonalInformation(final long id) {
        super(id);
    }
}
