/*
 * Contract for writing a user's profile picture during an update, into a result builder and
 * optionally a simulated-user builder, and for reading picture attributes by user key into a user
 * builder.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ProfilePictureAdapter {

    /**
     * Fixed-size list from Arrays.asList; as an interface field it is implicitly public static
     * final.
     */
    final List<String> SUPPORTED_MIME_TYPES = Arrays.asList("image/gif", "image/png", "image/jpeg");

    void updateProfilePicture(@Nonnull AtlasUser atlasUser, @Nonnull String userKey,
                              @Nonnull AtlasUserResultBuilder resultBuilder,
                              @Nullable AtlasUserBuilder simulatedResultBuilder);

    void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder);

}
