/*
 * Runs the Communardo profile adapter inside a Jira test host, both with and without the profile
 * app's services. Attributes prefixed COMMUNARDO_UP map to profile elements. The adapter only
 * stores them when the element manager and data manager are registered as OSGi services in the
 * host's container. The second test registers the two stub managers and traces a value through
 * create, a simulated update, a clearing update, and an update after the element manager has been
 * removed.
 */
package de.priritor.atlasuser.impl.user.communardo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.jira.JiraTestHost;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommunardoUserProfileAdapterTest {

    private JiraTestHost host;
    private AtlasUserAdapter adapter;

    @BeforeEach
    void startHost() throws Exception {
        // A new host per test keeps OSGi service registrations from leaking between tests.
        host = new JiraTestHost();
        adapter = host.get(AtlasUserAdapter.class);
    }

    @Test
    void passesProfileAttributesWithoutTheProfileApp() {
        // With no profile services registered, creation still succeeds, the attribute is not
        // stored, and no attributes are offered.
        final AtlasUserResult created = adapter.create(host.user("alice").with("COMMUNARDO_UP.department", "Sales").build());
        assertTrue(created.isSuccess(), created.toString());
        assertFalse(host.read("alice").containsKey("COMMUNARDO_UP.department"));
        assertTrue(host.get(CommunardoUserProfileAdapter.class).getAvailableAttributes().isEmpty());
    }

    @Test
    void readsAndWritesTheProfileThroughTheProfileApp() {
        final UppProfileElementManager elements = new UppProfileElementManager();
        // Only "department" gets an element, so "floor" has no target when the user is written.
        final int department = elements.createProfileElement("department").getId();
        final UppProfileElementDataManager data = new UppProfileElementDataManager();
        host.osgiContainerManager.registerService(UppProfileElementManager.class, elements);
        host.osgiContainerManager.registerService(UppProfileElementDataManager.class, data);

        final AtlasUserResult created = adapter.create(host.user("bob").with("COMMUNARDO_UP.department", "Sales")
                .with("COMMUNARDO_UP.floor", "3").build());
        // The unknown element is reported as a message in the result, while the known one is still
        // stored.
        assertTrue(created.getMessages().get().contains("No Communardo profile element for COMMUNARDO_UP.floor"));
        // The data manager keys values by username and element id.
        assertEquals("Sales", data.getValue("bob", department));
        assertEquals("Sales", host.read("bob").get("COMMUNARDO_UP.department").get());
        assertEquals(Map.of(department, "department"), host.get(CommunardoUserProfileAdapter.class).getAvailableAttributes());

        // With the second argument true, the resulting user shows Support while the stored value
        // stays Sales.
        final AtlasUserResult simulated = adapter.update(host.user("bob").with("COMMUNARDO_UP.department", "Support").build(), true);
        assertEquals("Support", simulated.getResultingUser().get().get("COMMUNARDO_UP.department").get());
        assertEquals("Sales", data.getValue("bob", department));

        // Giving the key with no value clears the stored value.
        adapter.update(host.user("bob").with("COMMUNARDO_UP.department").build());
        assertNull(data.getValue("bob", department));

        // Only the element manager is removed; the data manager stays registered, yet the value is
        // not written back and the update still reports success.
        host.osgiContainerManager.unregisterService(UppProfileElementManager.class, elements);
        final AtlasUserResult withoutApp = adapter.update(host.user("bob").with("COMMUNARDO_UP.department", "Sales").build());
        assertTrue(withoutApp.isSuccess(), withoutApp.toString());
        assertNull(data.getValue("bob", department));
    }
}
