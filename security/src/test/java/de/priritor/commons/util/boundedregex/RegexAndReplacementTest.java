/*
 * Tests RegexAndReplacement, read from JSON and built directly. apply returns the replaced text,
 * or null when the regex finds nothing. validate rejects a pattern that does not compile, and
 * heavy backtracking ends in TimeoutExceededException.
 */
package de.priritor.commons.util.boundedregex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.priritor.commons.util.JSONUtil;

import org.junit.jupiter.api.Test;

class RegexAndReplacementTest {

    @Test
    void replacesMatchesAndTellsWhenNothingApplied() throws TimeoutExceededException {
        final RegexAndReplacement domain = JSONUtil.fromJson("{\"regex\":\"@(.*)$\",\"replacement\":\"@new.$1\"}",
            RegexAndReplacement.class);

        // $1 takes the captured domain, so example.test becomes new.example.test.
        assertEquals("jane@new.example.test", domain.apply("jane@example.test"));
        assertNull(domain.apply("jane"));
        assertFalse(new RegexAndReplacement("(unclosed", "").validate());
    }

    @Test
    void catastrophicBacktrackingIsStoppedByTheTimeout() {
        // Twelve repeated .*a groups with no b in the input make the matcher try a great many
        // splits of the 40 a's before it fails.
        final RegexAndReplacement evil = new RegexAndReplacement("(.*a){12}b", "");
        assertThrows(TimeoutExceededException.class, () -> evil.apply("a".repeat(40)));
    }
}
