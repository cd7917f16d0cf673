package de.priritor.reconfigure.api;

import java.util.Map;

/**
 * The host product and its licence, for support requests.
 */
public interface SystemInformationApplicationProvider {

    /**
     * A map, so each host can report its own set of entries.
     */
    Map<String, Object> getSystemInformationApplication();
}
