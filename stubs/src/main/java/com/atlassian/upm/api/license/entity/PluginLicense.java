// Stand-in for UPM's app licence: evaluation or not, for Data Center or not, with an optional error.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public class PluginLicense {

    private final boolean evaluation;
    private final boolean dataCenter;
    private final LicenseError error;
    private final String supportEntitlementNumber;

    public PluginLicense(final boolean evaluation, final boolean dataCenter, final LicenseError error,
                         final String supportEntitlementNumber) {
        this.evaluation = evaluation;
        this.dataCenter = dataCenter;
        this.error = error;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public boolean isValid() {
        return error == null;
    }

    public boolean isValidForDc() {
        return isValid() && dataCenter;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    public Option<String> getSupportEntitlementNumber() {
        return Option.option(supportEntitlementNumber);
    }
}
