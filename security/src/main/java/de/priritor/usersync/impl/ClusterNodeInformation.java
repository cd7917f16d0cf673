package de.priritor.usersync.impl;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Named;

/**
 * The nodes of the host; it runs as a single node.
 */
@Named("clusterNodeInformation")
public class ClusterNodeInformation {

    /**
     * The only id this class ever returns.
     */
    private static final String SINGLE_NODE_ID = "standalone";

    @Nonnull
    public String getNodeId() {
        return SINGLE_NODE_ID;
    }

    @Nonnull
    public Set<String> getAllNodeIds() {
        // Always exactly one id, the same as getNodeId.
        return Collections.singleton(getNodeId());
    }
}
