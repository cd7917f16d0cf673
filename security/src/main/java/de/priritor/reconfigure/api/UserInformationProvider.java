/*
 * Contract for describing a user as a name-to-value map, where the profile may be null.
 */
package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import java.util.Map;

import javax.annotation.Nullable;

public interface UserInformationProvider {

    Map<String, Object> getUserInformation(@Nullable UserProfile userProfile);
}
