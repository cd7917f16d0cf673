/*
 * Callback for a connector's sync run: accept takes each fetched user's attributes, while the
 * other methods give the run its user adapter, an index-building step, the run's timestamp and an
 * optional event sender.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Given to a connector's sync run: takes the attributes of each user the connector fetched.
 */
public interface SyncFunction {

    void accept(@Nonnull MapStructuredData userAttributes);

    @Nonnull
    AtlasUserAdapter getAtlasUserAdapter();

    void buildIndex() throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException;

    long getTimestamp();

    @Nullable
    LinchpinEventSender getLinchpinEventSender();
}
