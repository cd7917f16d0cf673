// Stand-in for Confluence's per-thread cache of the users' profile pictures.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalProfilePictureCache {

    private static final ThreadLocal<Map<UserKey, ProfilePictureInfo>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalProfilePictureCache() {
    }

    public static void cacheHasProfilePicture(final ConfluenceUser user, final ProfilePictureInfo profilePicture) {
        CACHE.get().put(user.getKey(), profilePicture);
    }
}
