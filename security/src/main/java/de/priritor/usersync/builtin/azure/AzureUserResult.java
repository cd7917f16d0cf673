/*
 * Reads one Graph user page from the response body in the constructor, then exposes the results
 * through getters. Entries whose @odata.type names something other than a user are skipped.
 * Entries without an id are reported as a warning. Ids already in seenUserIdentifiers, or already
 * taken from this page, are left out. The users list and the ids list are filled together, in page
 * order.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Tuple;
import de.priritor.usersync.api.SyncStatusFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page of users from Microsoft Graph: the users not seen before, by id; other members of a group (e.g. nested groups)
 * are left out.
 */
public class AzureUserResult {
    private static final Logger logger = LoggerFactory.getLogger(AzureUserResult.class);
    private static final String GRAPH_USER_TYPE = "#microsoft.graph.user";

    @Nullable
    private final String nextPageUrl;
    /**
     * Pairs of user id and that user's full attribute map.
     */
    private final List<Tuple<String, StructuredData>> users = new ArrayList<>();
    /**
     * Parallel to users; used for the duplicate check within the page and exposed so callers can
     * record the ids.
     */
    private final List<String> userIds = new ArrayList<>();

    /**
     * Only reads seenUserIdentifiers and never adds to it, so skipping users across pages depends
     * on the caller adding getUserIds() to that set.
     */
    public AzureUserResult(@Nonnull final ResponseWrapper responseWrapper, @Nonnull final Set<String> seenUserIdentifiers,
                           @Nonnull final SyncStatusFacade syncStatusFacade) {
        final MapStructuredData page = responseWrapper.getBodyAsStructuredData().asMap();
        nextPageUrl = page.get("@odata.nextLink").asString();
        for (final StructuredData user : page.get("value").asList()) {
            final MapStructuredData attributes = user.asMap();
            final String type = attributes.get("@odata.type").asString();
            // Entries without @odata.type are treated as users.
            if (type != null && !GRAPH_USER_TYPE.equals(type)) {
                continue;
            }
            final String id = attributes.get("id").asString();
            if (id == null) {
                syncStatusFacade.add("Skipping user without id", SyncStatusFacade.LogLevel.WARN, logger);
            } else if (!seenUserIdentifiers.contains(id) && !userIds.contains(id)) {
                users.add(new Tuple<>(id, attributes));
                userIds.add(id);
            }
        }
    }

    @Nullable
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    @Nonnull
    public Iterable<Tuple<String, StructuredData>> getUsers() {
        return users;
    }

    @Nonnull
    public Collection<String> getUserIds() {
        return userIds;
    }
}
