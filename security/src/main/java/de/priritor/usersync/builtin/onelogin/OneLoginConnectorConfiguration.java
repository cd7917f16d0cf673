package de.priritor.usersync.builtin.onelogin;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Configuration of a OneLogin connector. Each group source below is switched on separately, and
 * the rate-limit threshold is a request count.
 */
public interface OneLoginConnectorConfiguration extends OAuthConnectorConfiguration {

    /**
     * The API endpoint of the OneLogin region, e.g. https://api.us.onelogin.com
     */
    @Nonnull
    String getBaseUrl();

    /**
     * The user's OneLogin group becomes a group.
     */
    boolean isUseGroupAsGroup();

    /**
     * The entries of the user's member_of (separated by ';') become groups.
     */
    boolean isUseMemberOfAsGroup();

    /**
     * The user's roles become groups.
     */
    boolean isUseRolesAsGroup();

    /**
     * The sync waits for the rate limit to be reset when fewer requests than this remain.
     */
    int getMinRemainingRateLimit();
}
