package de.priritor.usersync.api;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.atlasuser.impl.user.AtlasUserTestHost;
import de.priritor.usersync.builtin.azure.AzureConnectorConfiguration;
import de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl;
import de.priritor.usersync.builtin.azure.AzureConnectorFactory;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.AbstractMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectorServiceTest {

    private final AtlasUserTestHost host = new AtlasUserTestHost();
    private final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();

    private ConnectorService connectorService(final ConnectorFactory... factories) {
        return new ConnectorService(pluginSettingsFactory, new ApplicationProperties("jira", "Jira", "9.12.0", "http://localhost:2990/jira"),
                host.userAdapter, host.directoryAdapter, List.of(factories));
    }

    @Test
    void storedConnectorsAreCreatedAgainOnStartAndDeleted() throws Exception {
        final AzureConnectorConfigurationImpl configuration = new AzureConnectorConfigurationImpl();
        configuration.setName("Entra ID");
        configuration.setClientSecret("secret");
        configuration.setFetchManager(true);
        final String uid = connectorService(new AzureConnectorFactory()).saveConnector(configuration).getUniqueId();

        final ConnectorService restarted = connectorService(new AzureConnectorFactory());
        final AzureConnectorConfiguration loaded = (AzureConnectorConfiguration) restarted.getConnector(uid).getConfiguration();
        assertEquals("secret", loaded.getClientSecret());
        assertTrue(loaded.isFetchManager());
        final Object supportConfiguration = new SupportInformationGenerator(restarted).generate(true).get(0).get("configuration");
        assertEquals("<<SENSITIVE DATA REMOVED>>", ((AzureConnectorConfiguration) supportConfiguration).getClientSecret());
        assertEquals(List.of(new AbstractMap.SimpleImmutableEntry<>("Entra ID", uid)),
                new UserSyncService(restarted, null).getAvailableConnectorNamesAndUniqueIds());

        assertThrows(ConnectorFactoryNotAvailableException.class, () -> connectorService().getConnector(uid));

        restarted.deleteConnector(uid);
        assertThrows(ConnectorNotFoundException.class, () -> connectorService(new AzureConnectorFactory()).getConnector(uid));
    }

    @Test
    void directoryNamesAreMadeUnique() throws Exception {
        host.addAtlasUserDirectory("Entra ID", false);
        host.addAtlasUserDirectory("Entra ID (2)", false);

        assertEquals("Entra ID (3)", connectorService().makeDirectoryNameUnique("Entra ID"));
        assertEquals("Keycloak", connectorService().makeDirectoryNameUnique("Keycloak"));
    }
}
