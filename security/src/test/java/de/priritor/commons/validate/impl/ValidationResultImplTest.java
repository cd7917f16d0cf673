/*
 * Builds a nested ValidationResult: a map of children, one of which holds a list. The tests check
 * validity, warnings, the JSON form, removal of empty children and the two simplified forms.
 * configResult builds a new tree on every call, so each test and each simplify call starts from
 * the same content.
 */
package de.priritor.commons.validate.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;

import org.junit.jupiter.api.Test;

class ValidationResultImplTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    private static ValidationResult configResult() {
        // One error at tokenHeaderName, one warning at index 0 of the list under allowedIpRanges,
        // and an empty child at userNameClaim.
        return ValidationResult.create()
            .add("tokenHeaderName", "must not be empty")
            .add("allowedIpRanges", ValidationResult.create().add(0, null, "range is very wide"))
            .add("userNameClaim", ValidationResult.create());
    }

    @Test
    void nestedErrorsAndWarningsDecideValidityAndJson() throws Exception {
        final ValidationResult result = configResult();
        // The error makes the whole tree invalid, while a warning alone leaves the allowedIpRanges
        // child valid.
        assertFalse(result.isValid());
        assertTrue(result.isContainsWarnings());
        assertTrue(result.getMap().get("allowedIpRanges").isValid());

        final JsonNode json = objectMapper.readTree(result.asJson());
        assertFalse(json.get("valid").asBoolean());
        // The JSON pointers show the layout: map for keyed children, list for indexed ones, and
        // errors and warnings as objects with a text field.
        assertEquals("must not be empty", json.at("/map/tokenHeaderName/errors/0/text").asText());
        assertEquals("range is very wide", json.at("/map/allowedIpRanges/list/0/warnings/0/text").asText());

        result.removeEmptyChildren();
        assertFalse(result.getMap().containsKey("userNameClaim"));

        // Only index 2 gets a message, and after removeEmptyChildren the list has a single entry.
        final ValidationResult withGap = ValidationResult.create().add(2, "line 3: no valid range");
        withGap.removeEmptyChildren();
        assertEquals(1, withGap.getList().size());
    }

    @Test
    void jsonWithoutSomeOfItsListsIsRead() {
        // The JSON has no warnings and no children, yet reading it gives an empty warnings list
        // rather than failing.
        final ValidationResult read = JSONUtil.fromJson("{\"errors\":[{\"text\":\"must not be empty\"}]}", ValidationResult.class);
        assertFalse(read.isValid());
        assertTrue(read.getWarnings().isEmpty() && !read.hasChildren());
    }

    @Test
    void simplifiedFormKeepsOnlyMessagesOfWhatIsLeft() throws Exception {
        // simplify drops the empty userNameClaim and the valid flag, keeping only the message
        // texts.
        final JsonNode simplified = objectMapper.readTree(JSONUtil.asJson(configResult().simplify()));
        assertEquals(objectMapper.readTree("{\"map\":{\"tokenHeaderName\":{\"errors\":[{\"text\":\"must not be empty\"}]},"
            + "\"allowedIpRanges\":{\"list\":[{\"warnings\":[{\"text\":\"range is very wide\"}]}]}}}"), simplified);

        // simplifyToErrors drops warnings too, and with them allowedIpRanges, whose only content
        // was a warning.
        final JsonNode errorsOnly = objectMapper.readTree(JSONUtil.asJson(configResult().simplifyToErrors()));
        assertEquals(objectMapper.readTree("{\"map\":{\"tokenHeaderName\":{\"errors\":[{\"text\":\"must not be empty\"}]}}}"),
            errorsOnly);
    }
}
