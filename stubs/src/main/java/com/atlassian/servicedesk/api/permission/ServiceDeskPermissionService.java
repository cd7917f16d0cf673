// Stand-in for Service Desk's permission service: a user is a customer of an issue when one of its organisations
// is added to the service desk of the issue's project.
package com.atlassian.servicedesk.api.permission;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.OrganizationService;

public class ServiceDeskPermissionService {

    private final ServiceDeskManager serviceDeskManager;
    private final OrganizationService organizationService;

    public ServiceDeskPermissionService(final ServiceDeskManager serviceDeskManager, final OrganizationService organizationService) {
        this.serviceDeskManager = serviceDeskManager;
        this.organizationService = organizationService;
    }

    /**
     * Only organisations count; Service Desk also counts individual customers.
     */
    public boolean isCustomer(final ApplicationUser user, final Issue issue) {
        return organizationService.isCustomer(user.getKey(), serviceDeskManager.getServiceDeskForProject(issue.getProjectObject()).getId());
    }
}
