// Stand-in for Confluence's login manager: the last successful login of each user, recorded by the host's login.
package com.atlassian.confluence.security.login;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class LoginManager {

    private final Map<String, LoginInfo> loginInfos = new ConcurrentHashMap<>();

    @Nullable
    public LoginInfo getLoginInfo(final String username) {
        return loginInfos.get(username.toLowerCase(Locale.ROOT));
    }

    public void onSuccessfulLoginAttempt(final String username) {
        loginInfos.put(username.toLowerCase(Locale.ROOT), new LoginInfo(new Date()));
    }
}
