// Stand-in for Service Desk's portal manager: the customer portals of the host's projects.
package com.atlassian.servicedesk.api.portal;

import com.atlassian.jira.project.Project;
import com.atlassian.servicedesk.api.NoSuchEntityException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PortalManager {

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Portal> portals = new ConcurrentHashMap<>();

    public Portal createPortal(final Project project, final String name) {
        return portals.computeIfAbsent(project.getKey(), key -> new Portal(ids.incrementAndGet(), name));
    }

    public Portal getPortalForProject(final Project project) {
        final Portal portal = portals.get(project.getKey());
        if (portal == null) {
            throw new NoSuchEntityException("Project " + project.getKey() + " has no portal");
        }
        return portal;
    }
}
