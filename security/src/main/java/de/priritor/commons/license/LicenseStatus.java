/*
 * Immutable result of a license check, created only through LicenseStatusBuilder. The builder's
 * defaults are unlicensed, no evaluation, no warning, enforced, an empty message and the
 * entitlement number "UNDEFINED". The builder that takes a PluginLicense seeds licensed and
 * evaluation from it, and later setter calls can override both.
 */
package de.priritor.commons.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class LicenseStatus {

    private final String message;
    private final boolean licensed;
    private final boolean evaluation;
    private final boolean warning;
    private final boolean enforced;
    private final String supportEntitlementNumber;

    public static LicenseStatusBuilder builder() {
        return new LicenseStatusBuilder();
    }

    public static LicenseStatusBuilder builder(final PluginLicense pluginLicense) {
        return new LicenseStatusBuilder(pluginLicense);
    }

    /**
     * Private, so instances come only from LicenseStatusBuilder.build.
     */
    private LicenseStatus(final boolean licensed, final boolean evaluation, final boolean warning, final boolean enforced,
                          final String message, final String supportEntitlementNumber) {
        this.licensed = licensed;
        this.message = message;
        this.evaluation = evaluation;
        this.warning = warning;
        this.enforced = enforced;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public static class LicenseStatusBuilder {
        private boolean licensed = false;
        private boolean evaluation = false;
        private boolean warning = false;
        /**
         * Enforced is the only flag that starts true, so statuses built without calling enforced
         * count as enforced.
         */
        private boolean enforced = true; // Default is enforced
        private String message = "";
        /**
         * Kept when supportEntitlementNumber is never called or is only given empty options.
         */
        private String supportEntitlementNumber = "UNDEFINED";

        public LicenseStatusBuilder() { }

        /**
         * Seeds licensed from isValid and evaluation from isEvaluation; the other fields keep
         * their defaults.
         */
        public LicenseStatusBuilder(final PluginLicense pluginLicense) {
            this.licensed = pluginLicense.isValid();
            this.evaluation = pluginLicense.isEvaluation();
        }

        public LicenseStatusBuilder licensed(final boolean licensed) {
            this.licensed = licensed;
            return this;
        }

        public LicenseStatusBuilder message(final String message) {
            this.message = message;
            return this;
        }

        public LicenseStatusBuilder evaluation(final boolean evaluation) {
            this.evaluation = evaluation;
            return this;
        }

        public LicenseStatusBuilder warning(final boolean warning) {
            this.warning = warning;
            return this;
        }

        public LicenseStatusBuilder enforced(final boolean enforced) {
            this.enforced = enforced;
            return this;
        }

        /**
         * Takes the Option as PluginLicense returns it; an empty option leaves the previous value,
         * such as "UNDEFINED", in place.
         */
        public LicenseStatusBuilder supportEntitlementNumber(final Option<String> supportEntitlementNumberOption) {
            if (supportEntitlementNumberOption.isDefined()) {
                this.supportEntitlementNumber = supportEntitlementNumberOption.get();
            }
            return this;
        }

        /**
         * Each call creates a new status from the current field values, so the builder can be
         * changed further and built again.
         */
        public LicenseStatus build() {
            return new LicenseStatus(licensed, evaluation, warning, enforced, message, supportEntitlementNumber);
        }
    }
}
