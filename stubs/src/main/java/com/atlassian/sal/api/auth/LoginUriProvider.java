// Stand-in for SAL's login URI provider: the host's login page with the page to return to.
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.ApplicationProperties;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {

    private final ApplicationProperties applicationProperties;
    private final String loginPath;

    /**
     * @param loginPath the host's login page below its base URL, e.g. {@code /login.jsp}
     */
    public LoginUriProvider(final ApplicationProperties applicationProperties, final String loginPath) {
        this.applicationProperties = applicationProperties;
        this.loginPath = loginPath;
    }

    public URI getLoginUri(final URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl() + loginPath + "?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
