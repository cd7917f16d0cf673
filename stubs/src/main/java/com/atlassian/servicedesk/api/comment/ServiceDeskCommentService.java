// Stand-in for Service Desk's comment service: the comments of the host by id.
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.NoSuchEntityException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ServiceDeskCommentService {

    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, ServiceDeskComment> comments = new ConcurrentHashMap<>();

    /** Adds a comment and answers its id. */
    public Long createComment(final boolean isPublic) {
        final Long id = ids.incrementAndGet();
        comments.put(id, new ServiceDeskComment(isPublic));
        return id;
    }

    /**
     * Ignores user; the real service checks that user's view permission.
     */
    public ServiceDeskComment getServiceDeskCommentById(final ApplicationUser user, final Long commentId) {
        final ServiceDeskComment comment = comments.get(commentId);
        if (comment == null) {
            throw new NoSuchEntityException("No comment with id " + commentId);
        }
        return comment;
    }
}
