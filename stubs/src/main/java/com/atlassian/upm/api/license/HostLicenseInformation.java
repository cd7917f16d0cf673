// Stand-in for UPM's host licence information: a server (not Data Center) host without an edition.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.util.Option;

public class HostLicenseInformation {

    private volatile boolean dataCenter;

    public boolean isDataCenter() {
        return dataCenter;
    }

    public Option<Integer> getEdition() {
        return Option.none();
    }

    /** For tests only. */
    public void setDataCenter(final boolean dataCenter) {
        this.dataCenter = dataCenter;
    }
}
