package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.commons.util.CollectionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUtil {

    private static final Logger logger = LoggerFactory.getLogger(JiraUtil.class);
    private final UserUtil userUtil;
    private final ApplicationRoleManager applicationRoleManager;
    private static final String NO_ADMIN_FOUND = "Could not find any user with Administrator- or System Administrator- privileges, user create {} operations will fail!";

    @Autowired
    public JiraUtil(@JiraImport UserUtil userUtil, @JiraImport ApplicationRoleManager applicationRoleManager) {
        this.userUtil = userUtil;
        this.applicationRoleManager = applicationRoleManager;
    }

    /**
     * Get the {@link ApplicationUser} to use for performing user modification operations as.
     * The search start with Administrators; if none found, System Administrators are searched.
     * If none is found there, the operation is to be aborted.
     *
     * @return the active execution user, or {@code null} if none was found
     */
    ApplicationUser findExecutionUser() {
        // Without organization assignment only the active flag decides which admin is chosen.
        return findExecutionUser(false);
    }

    /**
     * Attempt to find an active SysAdmin
     *
     * @return Optional of Jira User having SysAdmin privileges
     */
    @Nonnull
    public Optional<ApplicationUser> findSystemAdmin() {
        // A null or empty collection gives an empty result; if all are inactive the result is also
        // empty, without logging.
        Collection<ApplicationUser> sysAdmins = this.userUtil.getJiraSystemAdministrators();
        if (CollectionUtil.isNullOrEmpty(sysAdmins)) {
            logger.error("Could not find any user with System Administrator privileges!");
            return Optional.empty();
        }
        // The first active one in the collection's iteration order is chosen.
        return sysAdmins.stream().filter(ApplicationUser::isActive).findFirst();
    }

    /**
     * Get the {@link ApplicationUser} to use for performing user modification operations as.
     * The search start with Administrators; if none found, System Administrators are searched.
     * If none is found there, the operation is to be aborted.
     * When organization assignment is needed, the execution user also needs to have Jira Service Desk access.
     * Inactive admin users, and for organization assignment admin users without that access, are skipped.
     *
     * @param forOrganizationAssignment {@code true} when organization assignment is needed, {@code false} otherwise
     * @return the execution user, or {@code null} if none was found
     */
    ApplicationUser findExecutionUser(boolean forOrganizationAssignment) {

        Collection<ApplicationUser> adminUsers = this.userUtil.getJiraAdministrators();
        String textForLogger = "";
        if (forOrganizationAssignment) {
            textForLogger = "and/ or Jira Service Desk organization ";
        }
        // System Administrators are only consulted when there are no Administrators at all, not
        // when all Administrators are inactive or lack access.
        if (adminUsers.isEmpty()) {
            logger.debug("Found no Administrators, checking for System Administrators");
            adminUsers = this.userUtil.getJiraSystemAdministrators();
            if (adminUsers.isEmpty()) {
                logger.error(NO_ADMIN_FOUND, textForLogger);
                return null;
            }
        }

        Iterator<ApplicationUser> adminUserIterator = adminUsers.iterator();
        if (!adminUserIterator.hasNext()) {
            logger.error(NO_ADMIN_FOUND, textForLogger);
            return null;
        }
        // start with the first admin; unsuitable ones are skipped below
        ApplicationUser adminUser = adminUserIterator.next();
        // For organization assignment an admin must be both active and hold the "jira-servicedesk"
        // role; the first such admin in iteration order wins.
        if (forOrganizationAssignment) {
            boolean hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
            // When no admin qualifies, null is returned rather than retrying with System
            // Administrators.
            while (!adminUser.isActive() || !hasJiraServiceDeskApplicationAccess) {
                if (!adminUserIterator.hasNext()) {
                    logger.error(NO_ADMIN_FOUND, textForLogger);
                    return null;
                }
                adminUser = adminUserIterator.next();
                hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
            }
        } else {
            while (!adminUser.isActive()) {
                if (!adminUserIterator.hasNext()) {
                    logger.error(NO_ADMIN_FOUND, "");
                    return null;
                }
                adminUser = adminUserIterator.next();
            }
        }
        logger.debug("Performing operation as user '{}'", adminUser.getUsername());
        return adminUser;
    }

    /**
     * This method checks if Jira Service Desk is assigned as an ApplicationRole.
     *
     * @param rolesForUser Set of applicationRoles
     * @return true - if Jira Service Desk is assigned as an ApplicationRole
     */
    private boolean checkJiraServiceDeskApplicationAccess(Set<ApplicationRole> rolesForUser) {
        // Null roles count as no Service Desk access.
        if (rolesForUser == null) {
            return false;
        }
        for (ApplicationRole applicationRole : rolesForUser) {
            // The role key must equal "jira-servicedesk" exactly, compared as a string.
            if (Objects.equals("jira-servicedesk", applicationRole.getKey().toString())) {
                return true;
            }
        }
        return false;
    }
}
