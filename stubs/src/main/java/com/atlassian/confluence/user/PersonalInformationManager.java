// Stand-in for Confluence's personal information manager: one personal information entity per user key, made on demand.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PersonalInformationManager {

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<UserKey, PersonalInformation> personalInformation = new ConcurrentHashMap<>();

    public boolean hasPersonalInformation(final UserKey userKey) {
        return personalInformation.containsKey(userKey);
    }

    public PersonalInformation getOrCreatePersonalInformation(final ConfluenceUser user) {
        return personalInformation.computeIfAbsent(user.getKey(), key -> new PersonalInformation(ids.incrementAndGet()));
    }
}
