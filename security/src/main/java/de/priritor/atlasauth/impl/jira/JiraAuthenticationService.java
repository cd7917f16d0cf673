/*
 * Jira binding of the shared login logic. It supplies Jira's login path, two logout paths and the
 * customer portal logout path. It overrides beforeLogin so the DirectoryAdapter publishes the
 * before-authenticate event for the user about to be logged in.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.impl.AbstractAuthenticationService;
import de.priritor.atlasauth.impl.DirectoryAdapter;

import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jira's login, logout and Service Desk customer portal logout pages; Jira hears of a login before it happens.
 */
@JiraComponent
@ExportAsService({AuthenticationService.class})
public class JiraAuthenticationService extends AbstractAuthenticationService {

    // Kept here because the base class's directoryAdapter field is private and beforeLogin needs
    // it.
    private final DirectoryAdapter directoryAdapter;

    @Autowired
    public JiraAuthenticationService(final DirectoryAdapter directoryAdapter, @JiraImport final UserManager userManager) {
        super(directoryAdapter, userManager, Set.of("/login.jsp"), Set.of("/logout", "/secure/Logout!default.jspa"),
                Set.of("/servicedesk/customer/user/logout"));
        this.directoryAdapter = directoryAdapter;
    }

    @Override
    protected void beforeLogin(@Nonnull final String username) {
        // Gets the directory's user name, after the active check and before the session is
        // touched.
        directoryAdapter.publishJiraBeforeUserAuthenticateEvent(username);
    }
}
