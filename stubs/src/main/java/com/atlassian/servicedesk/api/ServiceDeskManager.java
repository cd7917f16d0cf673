// Stand-in for Service Desk's manager: the service desks of the host's projects.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceDeskManager {

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, ServiceDesk> serviceDesks = new ConcurrentHashMap<>();

    public ServiceDesk createServiceDesk(final Project project) {
        return serviceDesks.computeIfAbsent(project.getKey(), key -> new ServiceDesk(ids.incrementAndGet()));
    }

    public ServiceDesk getServiceDeskForProject(final Project project) {
        final ServiceDesk serviceDesk = serviceDesks.get(project.getKey());
        if (serviceDesk == null) {
            throw new NoSuchEntityException("Project " + project.getKey() + " has no service desk");
        }
        return serviceDesk;
    }
}
