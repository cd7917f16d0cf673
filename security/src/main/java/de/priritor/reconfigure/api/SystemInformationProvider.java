package de.priritor.reconfigure.api;

import java.util.Map;

/**
 * The Java runtime and operating system, for support requests.
 */
public interface SystemInformationProvider {

    /**
     * A map, so the entries need no fixed set of keys.
     */
    Map<String, Object> getSystemInformation();
}
