package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Application attribute adapter that provides no attributes
 * and leaves users and results unchanged.
 */
@FecruComponent
public class NoopApplicationAttributeAdapter implements ApplicationAttributeAdapter {

    /**
     * An empty list means this adapter adds no keys to any lookup.
     */
    @Override
    public Collection<String> getKeys() {
        return Collections.emptyList();
    }

    /**
     * Check if this looks like one of the keys and return the username
     *
     * @return null if the key does not match or is not provided by this adapter
     */
    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull String key) {
        // Always null, so this adapter never claims a key.
        return null;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys) {
        // Hands the builder back unchanged, so no attributes are added.
        return atlasUserBuilder;
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser,
                                                              AtlasUser atlasUser,
                                                              AtlasUserResultBuilder resultBuilder,
                                                              @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // The result builder is returned untouched, and the simulated builder is not used.
        return resultBuilder;
    }

    /**
     * Check if this adapter provides the user key for the username and return it
     *
     * @return null if no user key
     */
    @Override
    @Nullable
    public String getUserKeyForUsername(@Nonnull String username) {
        // Always null: this adapter supplies no user keys.
        return null;
    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
        // Always null, so key-to-user resolution must come from another source.
        return null;
    }

}
