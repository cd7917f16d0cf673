/*
 * Gives the remaining seats per Jira application from the application role manager. Each
 * application is looked up by its key string: jira-core, jira-software or jira-servicedesk. The
 * Confluence and Bitbucket methods always return 0, since this component is registered under Jira.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.LicenseCountProvider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The remaining seats of Jira's application roles (-1: unlimited); other products have none here.
 */
@JiraComponent
public class JiraLicenseCountProvider implements LicenseCountProvider {

    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public JiraLicenseCountProvider(@JiraImport final ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public int getAvailableConfluenceUserLicenses() {
        return 0;
    }

    @Override
    public int getAvailableBitbucketUserLicenses() {
        return 0;
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        // The application key is built from its string on each call. The result is whatever the
        // role manager reports as remaining seats for that key.
        return applicationRoleManager.getRemainingSeats(ApplicationKey.valueOf("jira-core"));
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return applicationRoleManager.getRemainingSeats(ApplicationKey.valueOf("jira-software"));
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        // The JSM count is read under the jira-servicedesk application key.
        return applicationRoleManager.getRemainingSeats(ApplicationKey.valueOf("jira-servicedesk"));
    }
}
