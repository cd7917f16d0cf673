/*
 * Finds a Confluence user who can act as administrator for operations that need one. It searches
 * Crowd for every active user and looks each name up as a Confluence user. It returns the first
 * one whose key the SAL user manager reports as admin.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceUtil.class);

    private final UserAccessor userAccessor;
    private final CrowdService crowdService;
    private final UserManager userManager;

    @Autowired
    public ConfluenceUtil(@ConfluenceImport final UserAccessor userAccessor,
                          @ComponentImport final CrowdService crowdService,
                          @ComponentImport final UserManager userManager) {
        this.userAccessor = userAccessor;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    /**
     * The first active administrator, to perform operations as that need one.
     */
    @Nonnull
    public Optional<ConfluenceUser> findExecutionUser() {
        // Integer.MAX_VALUE lifts the result limit so every active user can be checked. Which
        // admin is picked depends on the order in which the search returns users.
        final Iterable<User> activeUsers = crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true))
                .returningAtMost(Integer.MAX_VALUE));
        for (final User user : activeUsers) {
            // A Crowd user without a Confluence user object is skipped rather than causing a
            // failure.
            final ConfluenceUser confluenceUser = userAccessor.getUserByName(user.getName());
            if (confluenceUser != null && userManager.isAdmin(confluenceUser.getKey())) {
                return Optional.of(confluenceUser);
            }
        }
        // When no admin is found, this is logged as an error and the caller gets an empty
        // Optional, not an exception.
        logger.error("Could not find any active user with Administrator privileges");
        return Optional.empty();
    }
}
