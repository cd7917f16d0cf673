/*
 * Tests StructuredData both as the result of parsing JSON and as a container for Java values.
 * Lookups go through a Script prepared once from a dotted path and then applied with findString.
 * Maps and lists are walked with asMap, asList and asString. Put values, including a nested
 * StructuredData, come out as plain JSON and as maps that Groovy scripts can navigate.
 */
package de.priritor.commons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.priritor.commons.util.JSONUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StructuredDataTest {

    /**
     * One JSON user with a string, a number, a list of objects and a nested object, so each kind
     * of lookup has something to find.
     */
    private static final String USER = "{\"id\":\"u1\",\"status\":4,\"emails\":[{\"value\":\"a@example.test\"}],"
        + "\"error\":{\"message\":\"boom\"}}";

    @Test
    void parsedJsonIsSearchedByDottedPath() {
        final StructuredData data = StructuredData.parseJson(USER);
        // Prepared once and used against two different data objects below.
        final Script errorMessage = StructuredData.prepareFind("error.message");

        assertEquals("boom", data.findString(errorMessage));
        // A numeric value comes back in string form: 4 gives "4".
        assertEquals("4", data.findString(StructuredData.prepareFind("status")));
        // A path through a missing key gives null rather than an error, and so does lookup on an
        // empty StructuredData.
        assertNull(data.findString(StructuredData.prepareFind("manager.id")));
        assertNull(StructuredData.create().findString(errorMessage));
        assertEquals("a@example.test", data.asMap().get("emails").asList().get(0).asMap().get("value").asString());
        assertThrows(JSONUtil.JsonDeserializationFailedException.class, () -> StructuredData.parseJson("{no json"));
    }

    @Test
    void putValuesBecomePlainDataForJsonAndScripts() {
        final StructuredData data = StructuredData.parseJson(USER);
        data.put("GROUPS", Set.of("g1"));
        data.put("manager", StructuredData.create(Map.of("id", "m1")));

        // The added keys follow the parsed ones, the Set as a JSON array and the nested
        // StructuredData as an object.
        assertEquals("{\"id\":\"u1\",\"status\":4,\"emails\":[{\"value\":\"a@example.test\"}],\"error\":{\"message\":\"boom\"},"
            + "\"GROUPS\":[\"g1\"],\"manager\":{\"id\":\"m1\"}}", JSONUtil.asJson(data));

        final Binding binding = new Binding();
        // The script sees the map under the name con.
        binding.setVariable("con", data.asMap());
        final GroovyShell shell = new GroovyShell(binding);
        assertEquals(List.of("a@example.test"), shell.evaluate("con.containsKey('emails') ? con.emails.collect { it.value } : null"));
        // status is 4, so the elvis operator keeps it and 4 lies in [1, 4, 5]. The nested manager
        // is reached with dot syntax.
        assertEquals(true, shell.evaluate("(con.status ?: 1) in [1, 4, 5] && con.manager.id == 'm1'"));
    }
}
