/*
 * Checks that DiffUtil.diff turns a changed single-valued attribute into a JSON "replace"
 * operation on its first value, and a changed multi-valued attribute into an "updateSet" operation
 * listing removed and added values. A null resulting user gives null.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;

import org.junit.jupiter.api.Test;

class DiffUtilTest {

    @Test
    void diffsAttributesAndGroupsAsSets() {
        final AtlasUser initial = AtlasUser.builder().findBy("ATTR_NAME", "anna").in(1)
                .with("ATTR_EMAIL", "anna@example.test").with("ATTR_GROUPS", "devs", "ops").build();
        final AtlasUser resulting = AtlasUser.builder().findBy("ATTR_NAME", "anna").in(1)
                .with("ATTR_EMAIL", "anna@new.test").with("ATTR_GROUPS", "devs", "qa").build();

        final JsonNode diff = DiffUtil.diff(initial, resulting);

        // Worked case: the email changes, giving one replace, and groups go from devs, ops to
        // devs, qa, giving removed ops and added qa; the unchanged name and devs add nothing, so
        // there are 2 entries.
        assertEquals(2, diff.size());
        assertEquals("replace", diff.get(0).get("op").asText());
        assertEquals("/attributes/ATTR_EMAIL/0", diff.get(0).get("path").asText());
        assertEquals("anna@new.test", diff.get(0).get("value").asText());
        assertEquals("updateSet", diff.get(1).get("op").asText());
        assertEquals("/attributes/ATTR_GROUPS", diff.get(1).get("path").asText());
        assertEquals("[\"ops\"]", diff.get(1).get("removed").toString());
        assertEquals("[\"qa\"]", diff.get(1).get("added").toString());
        assertNull(DiffUtil.diff(initial, null));
    }
}
