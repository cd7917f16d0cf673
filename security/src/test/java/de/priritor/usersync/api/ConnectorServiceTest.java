/*
 * Checks ConnectorService persistence and naming on a UserSyncTestHost. A saved connector is
 * rebuilt with its settings by a second service over the same stored settings. It appears masked
 * in support information and in the list of names and ids. It cannot be built without its factory
 * and is gone after deletion. The second test checks how directory names get a numbered suffix.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.UserSyncTestHost;
import de.priritor.usersync.builtin.azure.AzureConnectorConfiguration;
import de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl;
import de.priritor.usersync.builtin.azure.AzureConnectorFactory;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;

import java.util.AbstractMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectorServiceTest {

    private final UserSyncTestHost host = new UserSyncTestHost(new AzureConnectorFactory());

    @Test
    void storedConnectorsAreCreatedAgainOnStartAndDeleted() throws Exception {
        final AzureConnectorConfigurationImpl configuration = new AzureConnectorConfigurationImpl();
        configuration.setName("Entra ID");
        configuration.setClientSecret("secret");
        configuration.setFetchManager(true);
        final String uid = host.connectorService.saveConnector(configuration).getUniqueId();

        // A new service on the same stored settings acts like one after a restart, and the loaded
        // configuration still holds the secret and the manager flag.
        final ConnectorService restarted = host.connectorService(new AzureConnectorFactory());
        final AzureConnectorConfiguration loaded = (AzureConnectorConfiguration) restarted.getConnector(uid).getConfiguration();
        assertEquals("secret", loaded.getClientSecret());
        assertTrue(loaded.isFetchManager());
        // The first entry of the generated support information carries a configuration in which
        // the client secret is replaced by a marker.
        final Object supportConfiguration = new SupportInformationGenerator(restarted).generate(true).get(0).get("configuration");
        assertEquals("<<SENSITIVE DATA REMOVED>>", ((AzureConnectorConfiguration) supportConfiguration).getClientSecret());
        // Listing names and ids needs only the connector service, so null is passed for the second
        // constructor argument.
        assertEquals(List.of(new AbstractMap.SimpleImmutableEntry<>("Entra ID", uid)),
                new UserSyncService(restarted, null).getAvailableConnectorNamesAndUniqueIds());

        // A service without factories still finds the stored connector but cannot build it.
        assertThrows(ConnectorFactoryNotAvailableException.class, () -> host.connectorService().getConnector(uid));

        restarted.deleteConnector(uid);
        // After deletion the stored connector is gone, even for a service that has the factory.
        assertThrows(ConnectorNotFoundException.class, () -> host.connectorService(new AzureConnectorFactory()).getConnector(uid));
    }

    @Test
    void directoryNamesAreMadeUnique() throws Exception {
        // The plain name and its (2) variant are both taken, so the next free suffix is 3; a name
        // not in use comes back unchanged.
        host.addAtlasUserDirectory("Entra ID", false);
        host.addAtlasUserDirectory("Entra ID (2)", false);

        assertEquals("Entra ID (3)", host.connectorService().makeDirectoryNameUnique("Entra ID"));
        assertEquals("Keycloak", host.connectorService().makeDirectoryNameUnique("Keycloak"));
    }
}
