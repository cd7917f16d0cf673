/*
 * Common view of sync results: the write result, which may be absent.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nullable;

public interface GenericUserSyncResult {

    @Nullable
    AtlasUserResult getAtlasUserResult();
}
