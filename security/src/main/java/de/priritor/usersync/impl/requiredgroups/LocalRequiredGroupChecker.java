package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;

/**
 * Decides on the app's side whether a group fetched from the connector's backend is a required group.
 */
public interface LocalRequiredGroupChecker {

    /**
     * Throws the unchecked RequiredGroupCheckFailedException when the check itself fails, rather
     * than answering false.
     */
    boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException;
}
