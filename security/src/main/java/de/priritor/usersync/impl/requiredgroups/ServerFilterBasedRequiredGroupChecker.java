package de.priritor.usersync.impl.requiredgroups;

import javax.annotation.Nonnull;

/**
 * The required groups are the groups that the connector's backend returns for a filter of its own query language.
 */
public class ServerFilterBasedRequiredGroupChecker {

    /**
     * Handed to the backend as it is. This class neither checks nor parses it.
     */
    @Nonnull
    private final String customServerFilter;

    public ServerFilterBasedRequiredGroupChecker(@Nonnull final String customServerFilter) {
        this.customServerFilter = customServerFilter;
    }

    @Nonnull
    public String getCustomServerFilter() {
        return customServerFilter;
    }
}
