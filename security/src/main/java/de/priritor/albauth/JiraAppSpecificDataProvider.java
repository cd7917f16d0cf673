/*
 * Supplies the default login URI patterns for Jira: the root, and everything under secure, browse,
 * projects, issues, the Service Desk customer portal and plugin servlets.
 */
package de.priritor.albauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import java.util.Arrays;
import java.util.List;

@JiraComponent
public class JiraAppSpecificDataProvider implements AppSpecificDataProvider {

    @Override
    public List<String> getDefaultInjectAuthenticationUrls() {
        return Arrays.asList("/", "/secure/.*", "/browse/.*", "/projects/.*", "/issues/.*", "/servicedesk/customer/.*", "/plugins/servlet/.*");
    }
}
