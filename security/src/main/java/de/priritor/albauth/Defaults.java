package de.priritor.albauth;

import java.util.Arrays;
import java.util.List;

public final class Defaults {

    private Defaults() {
    }

    /**
     * @return request URIs that never log in: the host's static resources and downloads
     */
    public static List<String> getNoInjectUrls() {
        // The leading .* lets each pattern match under any context path; woff2? covers both font
        // extensions.
        return Arrays.asList(".*/s/.*", ".*/images/.*", ".*/download/.*", ".*\\.(css|js|png|gif|jpg|svg|ico|woff2?)");
    }
}
