/*
 * Gives the remaining user licences for Confluence from the host's user checker. The Bitbucket and
 * Jira methods always return 0, since this component is registered under Confluence.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.util.UserChecker;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.LicenseCountProvider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The users the Confluence licence still allows (-1: unlimited); other products have none here.
 */
@ConfluenceComponent
public class ConfluenceLicenseCountProvider implements LicenseCountProvider {

    private final UserChecker userChecker;

    @Autowired
    public ConfluenceLicenseCountProvider(@ConfluenceImport final UserChecker userChecker) {
        this.userChecker = userChecker;
    }

    @Override
    public int getAvailableConfluenceUserLicenses() {
        if (userChecker.isUnlimitedUserLicense()) {
            // -1 marks an unlimited licence, so callers must test for it before treating the value
            // as a count.
            return -1;
        }
        // Maximum minus registered users. For example, a 500-user licence with 480 registered
        // users gives 20.
        return userChecker.getMaximumUsers() - userChecker.getNumberOfRegisteredUsers();
    }

    @Override
    public int getAvailableBitbucketUserLicenses() {
        return 0;
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        return 0;
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return 0;
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        return 0;
    }
}
