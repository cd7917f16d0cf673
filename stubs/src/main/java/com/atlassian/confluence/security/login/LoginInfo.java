// Stand-in for Confluence's login information of a user.
package com.atlassian.confluence.security.login;

import java.util.Date;

public class LoginInfo {

    private final Date lastSuccessfulLoginDate;

    LoginInfo(final Date lastSuccessfulLoginDate) {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate;
    }
}
