/*
 * Adapts Jira Service Desk for callers that need to check customer and comment visibility, manage
 * customer organizations and list portals. All services come from the OSGi container, either in
 * field initializers or at the end of the constructor, so every lookup happens after `super(...)`
 * returns. An organization is looked up by name by paging through all organizations visible to an
 * admin user, 20 at a time. Creating an organization also attaches it to every non-archived
 * service desk project. `assignUserToOrganization` combines these steps: find the organization,
 * optionally create it, then add the user.
 */
package de.priritor.atlascompat.jira8;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.NoSuchEntityException;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalManager;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraServiceDeskApiBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraServiceDesk4Api extends JiraServiceDeskApiBase {
	private static final Logger logger = LoggerFactory.getLogger(JiraServiceDesk4Api.class);

	/**
	 * Null if the class cannot be loaded (see `getComponent`). The same holds for the other
	 * service fields.
	 */
	private final UserManager userManager = getComponent(UserManager.class);

	private final IssueManager issueManager = getComponent(IssueManager.class);

	/**
	 * Assigned in the constructor. Used by `addOrganizationToAllServicedesks` and
	 * `getPortalIdsAndNames` to walk every project.
	 */
	private final ProjectManager projectManager;
	
	private final ServiceDeskCommentService serviceDeskCommentService = getComponent(ServiceDeskCommentService.class);
	
	private final ServiceDeskPermissionService serviceDeskPermissionService = getComponent(ServiceDeskPermissionService.class);
	
	private final ServiceDeskManager serviceDeskManager = getComponent(ServiceDeskManager.class);
	
	private final OrganizationService organizationService = getComponent(OrganizationService.class);

	private final PortalManager portalManager;
	
	public JiraServiceDesk4Api() throws AtlasCompatApiException {
		super(
				Arrays.asList(UserManager.class, 
							  IssueManager.class,
							  ServiceDeskPermissionService.class,
							  ServiceDeskCommentService.class,
							  ServiceDeskManager.class,
							  OrganizationService.class,
							  ProjectManager.class,
							  PortalManager.class
				)
		);

		projectManager = getComponent(ProjectManager.class);
		portalManager = getComponent(PortalManager.class);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	public <T> T getComponent(Class<T> clazz) {
		try {
			return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
		} catch (NoClassDefFoundError e) {
			logger.error("Component {} not found", clazz.getName());
			return null;
		}
	}

	@Override
	public boolean isCustomer(String userKey, Long issueId) {
		// An unknown user key is logged and answered with false rather than an exception.
		ApplicationUser user = userManager.getUserByKey(userKey);
		if (user == null) {
			logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
			return false;
		}
		Issue issue = issueManager.getIssueObject(issueId);
		return serviceDeskPermissionService.isCustomer(user, issue);
	}

	@Override
	public boolean isPublicComment(String userKey, Long commentId) {
		ApplicationUser user = userManager.getUserByKey(userKey);
		if (user == null) {
			logger.error("Got a null user for a supposedly existing user with userKey {}", userKey);
			return false;
		}
		// The comment is read as the given user. The public flag is what separates
		// customer-visible comments from internal ones.
		ServiceDeskComment serviceDeskCommentFromJiraComment
				= serviceDeskCommentService.getServiceDeskCommentById(user, commentId);
		return serviceDeskCommentFromJiraComment.isPublic();
	}

	@Override
	public boolean isOrganizationApiSupported() {
		// The organization methods below are implemented for this platform version, so this is a
		// fixed true.
		return true;
	}

	@Override
	public boolean assignUserToOrganization(@Nonnull String userKey, @Nonnull String adminUserKey,
	                                        @Nonnull String organizationName, boolean createIfUnknown) throws AtlasCompatApiException {
		
		ApplicationUser applicationUser = userManager.getUserByKey(userKey);
		ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);
		
		// Both users are fetched before either is checked. A missing user or admin aborts with an
		// exception before any organization lookup.
		if (applicationUser == null) {
			throw new AtlasCompatApiException("Could not find applicationUser with key " + userKey);
		}
		if (adminUser == null) {
			throw new AtlasCompatApiException("Could not find adminUser with key " + adminUserKey);
		}
		
		// The search runs with the admin user's permissions, so only organizations visible to that
		// user can match.
		CustomerOrganization customerOrganization = findOrganizationByName(organizationName, adminUser);
		if (customerOrganization == null) {
			if (createIfUnknown) {
				// Try to create the organization
				int customerOrganizationCreatedId = createOrganization(organizationName, adminUserKey);
				customerOrganization = organizationService.getById(adminUser, customerOrganizationCreatedId);
				if (customerOrganization == null) {
					throw new AtlasCompatApiException("Could not retrieve newly created organization " + organizationName + " with Id " + customerOrganizationCreatedId);
				}
			} 
			// Reached with null only when `createIfUnknown` is false, because the create branch
			// either sets the organization or throws.
			if (customerOrganization == null) {
				throw new AtlasCompatApiException("Could not find organization " + organizationName + ", createIfUnknown = " + createIfUnknown);

			}
		}
		
		// Builds parameters that add exactly one user, the resolved `applicationUser`, to the
		// chosen organization.
		UsersOrganizationUpdateParameters updateParameters =
				organizationService.newUsersOrganizationUpdateParametersBuilder()
				.organization(customerOrganization)
				.users(Collections.singleton(applicationUser))
				.build();
		
		try {
			organizationService.addUsersToOrganization(adminUser, updateParameters);
		} catch (ServiceDeskServiceException e) {
			throw new AtlasCompatApiException("Exception while adding user " + applicationUser + " to orgamization "
					+ organizationName, e);
		}
				
		// Success is reported only as true; every failure path throws instead.
		return true;
	}

	@Override
	public boolean isOrganizationPresent(String organizationName, String adminUserKey) throws AtlasCompatApiException {
		ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);
		if (adminUser == null) {
			throw new AtlasCompatApiException("Could not find adminUser with key " + adminUserKey);
		}
		// A missing admin throws; otherwise presence means a name match on some page of the
		// admin's visible organizations.
		return findOrganizationByName(organizationName, adminUser) != null;
	}

	@Nullable
	private CustomerOrganization findOrganizationByName(@Nonnull String organizationName,
	                                     @Nonnull ApplicationUser adminUser) {

		// A fresh request per search: the first `nextPage()` keeps `start` at 0, so the search
		// begins at the first organization.
		PagedRequestImpl pagedRequest = new PagedRequestImpl();
		
		PagedResponse<CustomerOrganization> pagedResponse;
		CustomerOrganization organization;
		// Fetches pages until a match is found or there is no next page. For example, if the match
		// is the 45th organization, the queries start at 0, 20 and 40, and the loop stops on the
		// third page. With no organizations at all, one query is made and null is returned.
		do {
			pagedRequest.nextPage();
			OrganizationsQuery query = organizationService.newOrganizationsQueryBuilder()
					.pagedRequest(pagedRequest)
					.build();
			
			pagedResponse = organizationService.getOrganizations(adminUser, query);
			organization = findByName(organizationName, pagedResponse);
			
		} while (organization == null && pagedResponse.hasNextPage());

		return organization;
	}

	@Nullable
	private CustomerOrganization findByName(String organizationName, PagedResponse<CustomerOrganization> pagedResponse) {
		for (CustomerOrganization organization: pagedResponse) {
			// Exact, case-sensitive match. If names repeat, the first one in paging order wins.
			if (organization.getName().equals(organizationName)) {
				return organization;
			}
		}
		return null;
	}

	@Override
	public int createOrganization(@Nonnull String organizationName, @Nonnull String adminUserKey) throws AtlasCompatApiException {
		ApplicationUser adminUser = userManager.getUserByKey(adminUserKey);
		if (adminUser == null) {
			throw new AtlasCompatApiException("createOrganization: Could not fetch admin user with key " + adminUserKey);
		}
		
		try {
			
			// A failed creation, signalled by `ServiceDeskServiceException`, is rethrown with the
			// organization name.
			CustomerOrganization customerOrganization = organizationService.createOrganization(adminUser, 
					organizationService.newCreateBuilder().name(organizationName).build());
			
			// Add the new organization to all service desks.
			try {
				// If attaching fails for any service desk, this throws after the organization has
				// already been created; nothing here removes it.
				addOrganizationToAllServicedesks(adminUser, customerOrganization, organizationService);
			} catch (AtlasCompatApiException e) {
				throw new AtlasCompatApiException(e);
			}
			
			// The id is what `assignUserToOrganization` uses to read the organization back.
			return customerOrganization.getId();
			
		} catch (ServiceDeskServiceException e) {
			throw new AtlasCompatApiException("Creating organization " + organizationName + " failed.", e);
		}
	}

	private void addOrganizationToAllServicedesks(@Nonnull ApplicationUser adminUser, 
			@Nonnull CustomerOrganization customerOrganization,
			@Nonnull OrganizationService organizationService) throws AtlasCompatApiException {
		
		// Every project is examined, but only service desk projects are changed.
		List<Project> projects = projectManager.getProjects();
		for (Project project: projects) {
			try {
				// Service desk projects are recognised by the project type key string
				// "service_desk". Archived ones are skipped via reflection.
				if (project.getProjectTypeKey().getKey().equals("service_desk") && !isArchivedProject(project)) {
					// It is a Jira Service Desk
					ServiceDesk serviceDesk = serviceDeskManager.getServiceDeskForProject(project);
					logger.info("Found Jira ServiceDesk {} with ServiceDeskId {}, now adding new organization to it.", 
							project.getKey(),
							serviceDesk.getId());
					OrganizationServiceDeskUpdateParameters organizationServiceDeskUpdateParameters =
							organizationService.newOrganizationServiceDeskUpdateParametersBuilder()
									.organization(customerOrganization)
									.serviceDeskId(serviceDesk.getId())
									.build();
					organizationService.addOrganizationToServiceDesk(adminUser, organizationServiceDeskUpdateParameters);
				}
				
			} catch (Exception e) {
				// Any failure on one project stops the loop, so service desks later in the list
				// are not updated.
				throw new AtlasCompatApiException("Exception in AddOrganizationToAllServicedesks(...)", e);
			}
		}
		
	}

	private boolean isArchivedProject(@Nonnull Project project) {
		// Reflection lets the same code run whether or not the loaded `Project` type has
		// `isArchived`. `getDeclaredMethod` only finds a method declared on `Project` itself, not
		// one it inherits.
		final Class<?> projectClass = Project.class;
        final String methodName = "isArchived";
		Method methodToInvoke;
		try {
			methodToInvoke = projectClass.getDeclaredMethod(methodName);
		} catch (NoSuchMethodException e) {
			// Since there is no method "isArchived()",
			// it cannot be an archived project.
			return false;
		}

        methodToInvoke.setAccessible(true);

		Object returnValue;
		try {
			// invoke
			returnValue = methodToInvoke.invoke(project);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// We had a method but we cannot call it?
			return false;
		}

		// A null or non-Boolean return counts as not archived, just like a missing method or a
		// failed call.
		if (returnValue instanceof Boolean) {
			return (boolean)returnValue;
		} else {
			return false;
		}
	}

	@Override
	public Map<Integer, String> getPortalIdsAndNames() {
		// Maps portal id to a display label. When the portal name differs from the project name,
		// the project is appended: portal "Help" in project "IT" becomes "Help (IT)". When both
		// are "IT", the label is just "IT".
		Map<Integer, String> ret = new HashMap<>();
		for (Project project: projectManager.getProjects()) {
			try {
				Portal portal = portalManager.getPortalForProject(project);
				String portalName = portal.getName();
				String projectName = project.getName();
				if (Objects.equals(portalName, projectName)) {
					ret.put(portal.getId(), portalName);
				} else {
					ret.put(portal.getId(), portalName + " (" + projectName + ")");
				}
			} catch (NoSuchEntityException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Project {} has no portal", project.getKey());
				}
			}
		}
		
		return ret;
	}

	/**
	 * A stateful page cursor with a fixed page size. It must be advanced with `nextPage()` before
	 * each query, and each search uses its own instance.
	 */
	private static class PagedRequestImpl implements PagedRequest {

		private int start = 0;
		private final static int LIMIT = 20;
		private boolean nextPageCalled = false;
		
		/**
		 * The first call only marks the cursor as started. Each later call moves `start` by one
		 * page, giving 0, 20, 40 and so on.
		 */
		void nextPage() {
			if (!nextPageCalled) {
				nextPageCalled = true;
			} else {
				start += LIMIT;
			}
		}

		@Override
		public int getStart() {
			return start;
		}

		@Override
		public int getLimit() {
			return LIMIT;
		}
	}
}
