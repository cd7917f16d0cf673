package de.priritor.reconfigure.api;

import java.util.Map;

/**
 * The host product as the admin page sees it.
 */
public interface ApplicationInformationProvider {

    Map<String, Object> getApplicationInformation(String servletPath);

    /**
     * @param includeLicense add the app's licence status
     */
    Map<String, Object> getApplicationInformation(String servletPath, boolean includeLicense);

    /**
     * What may change while the host runs; the admin page polls it with the heartbeat.
     */
    MutableApplicationInformation getMutableApplicationInformation();

    final class MutableApplicationInformation {

        /**
         * Fixed at construction; a changed read-only mode needs a new instance.
         */
        private final boolean readOnlyMode;

        /**
         * Immutable, so a value polled once stays as it was even if the host changes mode.
         */
        public MutableApplicationInformation(final boolean readOnlyMode) {
            this.readOnlyMode = readOnlyMode;
        }

        public boolean isReadOnlyMode() {
            return readOnlyMode;
        }
    }
}
