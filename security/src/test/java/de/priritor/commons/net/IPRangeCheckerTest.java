/*
 * Checks IPRangeChecker.isInRange with a CIDR range, a blank entry and a single IPv6 address.
 * Blank entries are skipped, and an address must match one of the rest. A list of only blanks, or
 * null, lets any address pass, and the full IPv6 form matches the short ::1.
 */
package de.priritor.commons.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IPRangeCheckerTest {

    @Test
    void addressMustLieInOneRangeUnlessThereIsNone() {
        final List<String> ranges = Arrays.asList("127.0.0.0/8", " ", "::1");
        assertTrue(IPRangeChecker.isInRange("127.0.0.1", ranges));
        assertTrue(IPRangeChecker.isInRange("0:0:0:0:0:0:0:1", ranges));
        assertFalse(IPRangeChecker.isInRange("128.0.0.1", ranges));
        assertTrue(IPRangeChecker.isInRange("128.0.0.1", List.of(" ")));
        assertTrue(IPRangeChecker.isInRange("128.0.0.1", null));
    }
}
