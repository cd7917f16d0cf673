// Stand-in for UPM's licence manager: no licence is installed (unpaid); only a test may set one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

    private volatile PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    /** For tests only. */
    public void setLicense(final PluginLicense license) {
        this.license = license;
    }
}
