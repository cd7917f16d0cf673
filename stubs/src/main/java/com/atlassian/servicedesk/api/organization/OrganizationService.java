// Stand-in for Service Desk's organisation service: organisations (unique names), their members and the service
// desks they are added to, in memory.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OrganizationService {

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CustomerOrganization> organizations = new ConcurrentSkipListMap<>();
    private final Map<Integer, Set<String>> memberKeys = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> serviceDeskIds = new ConcurrentHashMap<>();

    public CreateOrganizationParameters.Builder newCreateBuilder() {
        return new CreateOrganizationParameters.Builder();
    }

    public UsersOrganizationUpdateParameters.Builder newUsersOrganizationUpdateParametersBuilder() {
        return new UsersOrganizationUpdateParameters.Builder();
    }

    public OrganizationServiceDeskUpdateParameters.Builder newOrganizationServiceDeskUpdateParametersBuilder() {
        return new OrganizationServiceDeskUpdateParameters.Builder();
    }

    public OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
        return new OrganizationsQuery.Builder();
    }

    /**
     * This stub ignores the user argument, so it makes no permission check, unlike Service Desk,
     * which checks that the calling user may manage organisations.
     */
    public synchronized CustomerOrganization createOrganization(final ApplicationUser user, final CreateOrganizationParameters parameters) {
        if (organizations.values().stream().anyMatch(organization -> organization.getName().equals(parameters.name))) {
            throw new ServiceDeskServiceException("An organization named " + parameters.name + " already exists");
        }
        final CustomerOrganization organization = new CustomerOrganization(ids.incrementAndGet(), parameters.name);
        organizations.put(organization.getId(), organization);
        memberKeys.put(organization.getId(), ConcurrentHashMap.newKeySet());
        serviceDeskIds.put(organization.getId(), ConcurrentHashMap.newKeySet());
        return organization;
    }

    public CustomerOrganization getById(final ApplicationUser user, final Integer organizationId) {
        return organizations.get(organizationId);
    }

    public PagedResponse<CustomerOrganization> getOrganizations(final ApplicationUser user, final OrganizationsQuery query) {
        final List<CustomerOrganization> all = new ArrayList<>(organizations.values());
        final int start = Math.min(query.pagedRequest.getStart(), all.size());
        final int end = Math.min(start + query.pagedRequest.getLimit(), all.size());
        return new PagedResponse<>(all.subList(start, end), end < all.size());
    }

    public void addUsersToOrganization(final ApplicationUser user, final UsersOrganizationUpdateParameters parameters) {
        final Set<String> members = membersOf(parameters.organization);
        parameters.users.forEach(member -> members.add(member.getKey()));
    }

    public void addOrganizationToServiceDesk(final ApplicationUser user, final OrganizationServiceDeskUpdateParameters parameters) {
        if (!organizations.containsKey(parameters.organization.getId())) {
            throw new ServiceDeskServiceException("No organization with id " + parameters.organization.getId());
        }
        serviceDeskIds.get(parameters.organization.getId()).add(parameters.serviceDeskId);
    }

    /** Whether the user belongs to an organisation that the service desk serves. */
    public boolean isCustomer(final String userKey, final int serviceDeskId) {
        return organizations.keySet().stream()
                .anyMatch(id -> serviceDeskIds.get(id).contains(serviceDeskId) && memberKeys.get(id).contains(userKey));
    }

    private Set<String> membersOf(final CustomerOrganization organization) {
        final Set<String> members = memberKeys.get(organization.getId());
        if (members == null) {
            throw new ServiceDeskServiceException("No organization with id " + organization.getId());
        }
        return members;
    }
}
