package de.priritor.atlasuser.impl.user.communardo;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes the profile of the Communardo user profile app as {@code COMMUNARDO_UP.<element name>} attributes.
 */
public interface CommunardoUserProfileAdapter {

    /**
     * Adds each element value the user has as a COMMUNARDO_UP attribute to the given builder;
     * empty elements are skipped.
     */
    AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder);

    /**
     * When simulatedResultingUserBuilder is given, changes are recorded there and the stored
     * profile stays untouched.
     */
    AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey,
                                                   @Nonnull AtlasUser atlasUser,
                                                   @Nonnull AtlasUserResultBuilder atlasUserResultBuilder,
                                                   @Nullable AtlasUserBuilder simulatedResultingUserBuilder);

    /**
     * The profile elements by id and name.
     */
    Map<Integer, String> getAvailableAttributes();
}
