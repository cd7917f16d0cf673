package de.priritor.usersync.builtin.scim;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

public interface ScimConnectorConfiguration extends ConnectorConfiguration {

    @Nonnull
    ScimConnectorConfigurationImpl.AuthMethod getAuthMethod();

    /**
     * The bearer token, or the password of basic auth, that the identity provider sends
     */
    @Nonnull
    String getToken();

    /**
     * Addresses, subnets or ranges that may send users; all if empty
     */
    @Nonnull
    List<String> getAllowedIPs();

    /**
     * The client's address is read from {@link #getRealIpAddressHeaderName()} if the request comes from one of the
     * trusted reverse proxies.
     */
    boolean isReverseProxySupportEnabled();

    /**
     * Consulted only with reverse proxy support enabled. If empty, no proxy is trusted and the
     * remote address is always used.
     */
    @Nonnull
    List<String> getTrustedReverseProxyIpAddresses();

    /**
     * Only the first comma-separated entry of this header is taken as the client address.
     */
    @Nonnull
    String getRealIpAddressHeaderName();

    boolean isHideLocalDirectoryGroups();

    /**
     * Minutes that one sync status collects the received users before the next one is started
     */
    long getMaxSyncResultAge();
}
