/*
 * Builds a Confluence host for tests around the shared crowd object. The superclass gets the
 * directory name, the constructor makes the host services, and it hands them to start together
 * with the ConfluenceComponent annotation before it adds an administrator. The attachment and
 * space permission managers are each created once. Each is passed both in the bean list and into
 * the service that uses it, so both work on one instance.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlasuser.impl.user.ProductTestHost;

/**
 * Confluence as the host: its stand-ins as beans, the app's components scanned as its spring scanner would, an
 * active administrator "admin", the group "confluence-users" allowed to use Confluence and a licence for 3 users.
 */
public class ConfluenceTestHost extends ProductTestHost {

    public ConfluenceTestHost() throws Exception {
        super("Confluence Internal Directory");
        final AttachmentManager attachmentManager = new AttachmentManager();
        final SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
        // The same instance goes into the bean list and into UserChecker, so both see this grant.
        spacePermissionManager.grantGlobalPermissionToGroup(SpacePermissionManager.USE_CONFLUENCE_PERMISSION, "confluence-users");
        // UserManager gets confluence-administrators for both of its group arguments. UserChecker
        // gets the user limit of 3 named in the class comment.
        start(ConfluenceComponent.class, new UserManager(crowd, "confluence-administrators", "confluence-administrators"),
                new ApplicationProperties("conf", "Confluence", "8.5.4", "http://localhost:1990/confluence"),
                attachmentManager, new UserAccessor(crowd, attachmentManager), new UserDetailsManager(),
                new PersonalInformationManager(), new ContentPropertyManager(), new LoginManager(), new ConfluenceIndexer(),
                spacePermissionManager, new UserChecker(crowd, spacePermissionManager, 3));
        // admin is added after start, as active, and in confluence-administrators, the group given
        // to UserManager above.
        addUser("admin", true, "confluence-administrators");
    }
}
