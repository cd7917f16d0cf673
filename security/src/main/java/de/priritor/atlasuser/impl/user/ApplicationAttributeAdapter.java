package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an interface that is meant to be implemented by a class that is capable of handling
 * user attributes for a specific product or application
 */
public interface ApplicationAttributeAdapter extends UserKeyProvider {

    /**
     * Returns a collection of keys that are supported on the application level
     */
    Collection<String> getKeys();

    /**
     * This method allows the adapter to update the user keys as required by the application
     */
    AtlasUserResultBuilder updateApplicationAttributes(User user, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder);

    /**
     * This method allows the adapter to add to the userBuilder based on the application level keys
     */
    AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder userBuilder, @Nullable Collection<String> requestedKeys);

    /**
     * Returns the username for the given key, if known to this adapter.
     */
    @Nullable
    String getUsernameForKey(@Nonnull String key);

    /**
     * This method adds application attributes during user creation.
     */
    default AtlasUserResultBuilder prepareForCreate(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, boolean simulate) {
        // By default nothing is added and the builder is returned unchanged. Create callers stop
        // before writing when the returned builder's operation is FAILED, in both the simulated
        // and the real run.
        return resultBuilder;
    };

    /**
     * This defaults to true for every adapter that does not override it.
     */
    default boolean canSearchMembershipsForMultipleGroups() {
        return true;
    }

    /**
     * Returns the timestamp of a user was authenticated to the application on an application-level (if available).
     */
    default long getLastAuthenticatedFromApplicationLevel( User user ) {
        // This default reports that no application-level timestamp is known. The sentinel is the
        // same one the user adapter uses when a login timestamp is absent.
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

}
