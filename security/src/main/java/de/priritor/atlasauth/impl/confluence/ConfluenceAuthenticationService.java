/*
 * Confluence binding of the shared login logic. It supplies the login and logout action paths and
 * an empty Service Desk set, so isSdLogoutUrl always returns false here. The default no-op
 * beforeLogin is kept.
 */
package de.priritor.atlasauth.impl.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.impl.AbstractAuthenticationService;
import de.priritor.atlasauth.impl.DirectoryAdapter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Confluence's login and logout pages; Confluence has no Service Desk.
 */
@ConfluenceComponent
@ExportAsService({AuthenticationService.class})
public class ConfluenceAuthenticationService extends AbstractAuthenticationService {

    @Autowired
    public ConfluenceAuthenticationService(final DirectoryAdapter directoryAdapter, @ConfluenceImport final UserManager userManager) {
        // Set.of gives immutable sets, matched against the path after the context path is removed.
        super(directoryAdapter, userManager, Set.of("/login.action"), Set.of("/logout.action"), Set.of());
    }
}
